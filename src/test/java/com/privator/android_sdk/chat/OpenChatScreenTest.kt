package com.privator.android_sdk.chat

import app.launcher.PrivatorLauncherIntent
import app.modules.core.ModuleStatus
import androidx.recyclerview.widget.RecyclerView
import com.calmevo.collaboration_suite_phone_ui.chat.widgets.CalmevoChatInfoWidget
import com.privator.android_chat_sdk.persistence.PrivatorChatDatabase
import com.calmevo.collaboration_suite_phone_ui.chat.widgets.CalmevoChatInputLayoutWidget
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import resources.R
import testing.ChatSdkStandIn

/**
 * Alice, logged in through the SDK, opens her chat with bob through the SDK's chat launcher intent:
 * the chat screen shows bob, and their one-to-one channel, which did not exist, is created.
 */
@RunWith(RobolectricTestRunner::class)
class OpenChatScreenTest {

    private val standIn = ChatSdkStandIn()

    @Before
    fun setUp() = standIn.start(listOf("alice", "bob"), mapOf("bob" to "Bob Builder"))

    @After
    fun tearDown() = standIn.stop()

    @Test
    fun openingTheChatShowsTheUserAndCreatesTheChannel() {
        standIn.initialize()
        val chat = standIn.openSession().getChatModuleImpl()!!
        standIn.waitFor("chat CONNECTED") { chat to ModuleStatus.CONNECTED in standIn.statuses }
        assertFalse(standIn.backend.chat.sendMessage("bob", "alice", "no channel yet"))

        val intent = PrivatorLauncherIntent.chatCall(RuntimeEnvironment.getApplication()).build("bob").privatorIntent
        assertEquals(PrivatorChatActivity::class.java.name, intent.component?.className)
        val screen = Robolectric.buildActivity(PrivatorChatActivity::class.java, intent).setup().get()

        // The chat opens on the channel's room: its messages are listed.
        val messages = screen.findViewById<RecyclerView>(R.id.message_recycler_view)
        standIn.waitFor("the chat with bob open") { messages.adapter != null }
        val info = screen.findViewById<CalmevoChatInfoWidget>(R.id.chat_info_widget)
        standIn.waitFor("bob's name shown") { info.contactNameView?.text?.toString() == "Bob Builder" }
        // The channel is on the server: bob can write on it.
        standIn.waitFor("the one-to-one channel") { standIn.backend.chat.sendMessage("bob", "alice", "hi alice") }
        assertEquals(screen.roomKey, chat.chatClient.storage!!.createRoomKey(listOf("alice", "bob")))
    }

    @Test
    fun aChatOpenedBeforeTheChatConnectsOpensOnceItDoesAndSends() {
        standIn.initialize()
        val chat = standIn.openSession().getChatModuleImpl()!!
        val intent = PrivatorLauncherIntent.chatCall(RuntimeEnvironment.getApplication()).build("bob").privatorIntent
        val controller = Robolectric.buildActivity(PrivatorChatActivity::class.java, intent).setup()
        val screen = controller.get()
        val messages = screen.findViewById<RecyclerView>(R.id.message_recycler_view)
        standIn.waitFor("the chat with bob open") { messages.adapter != null }

        val input = screen.findViewById<CalmevoChatInputLayoutWidget>(R.id.chat_input_layout)
        input.input!!.setText("hello bob")
        input.send!!.performClick()
        val room = chat.chatClient.storage!!.rooms!![screen.roomKey]!!.id!!
        val dao = PrivatorChatDatabase.getDatabase(RuntimeEnvironment.getApplication())!!.getMessageDao()
        // Room reads off the main thread.
        val reader = Executors.newSingleThreadExecutor()
        standIn.waitFor("the message confirmed by the server") {
            reader.submit(Callable { dao.getMessagesByAuthor(room, "alice").any { it.createdAt != null } }).get()
        }
        reader.shutdown()
        // Closed, so that the other test's chat with bob is not taken for this one.
        controller.pause().stop().destroy()
    }
}
