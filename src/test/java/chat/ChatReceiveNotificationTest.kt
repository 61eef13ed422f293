/*
 * Connects alice's chat module and opens the channel with bob through the chat client's
 * subscribeTo. The backend then sends a message from bob to alice while no chat screen is open.
 * Exactly one notification is expected, with the message body as its text and the display name
 * given for bob at start as its title. After that, fetchLastUnreadMessage on the ChatClient must
 * report the same body.
 */
package chat

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import app.chat.request.UserProfile
import app.modules.core.ModuleStatus
import app.chat.model.Message
import chat.client.ChatClient
import chat.client.EventListener
import chat.client.OnLastUnreadMessageListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.ChatSdkStandIn
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A message bob sends while alice's chat screen is closed is shown as a chat notification, titled
 * with bob's display name as the user-details provider (the call client's contacts) gives it.
 */
@RunWith(RobolectricTestRunner::class)
class ChatReceiveNotificationTest {

    private val standIn = ChatSdkStandIn()

    @Before
    fun setUp() {
        // Gives bob the display name that the notification title is expected to carry.
        standIn.start(listOf("alice", "bob"), mapOf("bob" to "Bob Builder"))
    }

    @After
    fun tearDown() = standIn.stop()

    @Test
    fun messageWhileChatClosedIsNotifiedWithDisplayName() {
        standIn.initialize()
        val chat = standIn.openSession().getChatModuleImpl()!!
        standIn.waitFor("chat CONNECTED") { chat to ModuleStatus.CONNECTED in standIn.statuses }
        val opened = CopyOnWriteArrayList<String>()
        // subscribeTo reports the opened channel's name through onEvent. Waiting for it ensures
        // the channel exists before bob writes on it.
        chat.chatClient.subscribeTo("bob", object : EventListener {
            override fun onEvent(name: String, profile: UserProfile) { opened += name }
            override fun onError(error: Throwable) = Unit
        })
        standIn.waitFor("channel with bob") { opened.isNotEmpty() }

        // bob answers from his own device
        assertEquals(true, standIn.backend.chat.sendMessage("bob", "alice", "hi alice"))
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        standIn.waitFor("chat notification") { shadowOf(manager).allNotifications.isNotEmpty() }
        // single() fails if more than one notification was posted.
        val extras = shadowOf(manager).allNotifications.single().extras
        assertEquals("hi alice", extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("Bob Builder", extras.getCharSequence(Notification.EXTRA_TITLE).toString())

        // The chat's newest message, fetched as the last unread one.
        val lastUnread = CopyOnWriteArrayList<String>()
        (chat.chatClient as ChatClient).fetchLastUnreadMessage("bob", object : OnLastUnreadMessageListener {
            // A CopyOnWriteArrayList is used so the callback and the waitFor polling can touch the
            // list from different threads.
            override fun onLastUnreadMessage(message: Message) { lastUnread += message.messageBody }
        })
        standIn.waitFor("last unread message") { lastUnread.isNotEmpty() }
        // Exactly the one message bob sent is reported, and nothing else.
        assertEquals(listOf("hi alice"), lastUnread.toList())
    }
}
