package chat

import app.modules.core.ModuleAccessException
import app.modules.core.ModuleStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.ChatSdkStandIn

/**
 * Connect chat: the SDK, with chat on, opens alice's session; the chat module fetches its token
 * over the switchboard socket, authorises on the chat socket, loads the channels and reports
 * CONNECTED; a token the chat socket refuses reports its error and leaves the module FAILED.
 */
@RunWith(RobolectricTestRunner::class)
class ChatModuleConnectTest {

    private val standIn = ChatSdkStandIn()

    @Before
    fun setUp() = standIn.start()

    @After
    fun tearDown() = standIn.stop()

    @Test
    fun chatModuleConnects() {
        standIn.initialize()
        val chat = standIn.openSession().getChatModuleImpl()!!
        standIn.waitFor("chat CONNECTED") { chat to ModuleStatus.CONNECTED in standIn.statuses }
        assertEquals(ModuleStatus.CONNECTED, chat.status)
    }

    @Test
    fun refusedChatTokenReportsItsError() {
        // The switchboard hands out a token the chat socket does not know: it answers chat:auth:failed 002.
        standIn.backend.switchboard.chatTokens = { "chat-refused" }
        standIn.initialize()
        val chat = standIn.openSession().getChatModuleImpl()!!
        standIn.waitFor("chat error") { standIn.errors.any { it.first == chat } && chat to ModuleStatus.FAILED in standIn.statuses }
        val error = standIn.errors.single { it.first == chat }.second
        assertTrue(error.toString(), error is ModuleAccessException)
        assertEquals(listOf(ModuleStatus.READY, ModuleStatus.CONNECTING, ModuleStatus.DISCONNECTED, ModuleStatus.FAILED),
            standIn.statuses.filter { it.first == chat }.map { it.second })
    }
}
