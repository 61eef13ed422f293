package chat

import app.modules.core.ModuleStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.ChatSdkStandIn

/**
 * Connect chat: the SDK, with chat on, opens alice's session; the chat module fetches its token
 * over the switchboard socket, authorises on the chat socket, loads the channels and reports
 * CONNECTED; a token the chat socket refuses leaves the module DISCONNECTED.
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
    fun refusedChatTokenDisconnectsTheModule() {
        // The switchboard hands out a token the chat socket does not know: it answers chat:auth:failed 007.
        standIn.backend.switchboard.chatTokens = { "chat-refused" }
        standIn.initialize()
        val chat = standIn.openSession().getChatModuleImpl()!!
        standIn.waitFor("chat DISCONNECTED") { chat to ModuleStatus.DISCONNECTED in standIn.statuses }
        assertEquals(listOf(ModuleStatus.READY, ModuleStatus.CONNECTING, ModuleStatus.DISCONNECTED),
            standIn.statuses.filter { it.first == chat }.map { it.second })
    }
}
