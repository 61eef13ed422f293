/*
 * Drives ChatController, the chat screen's controller, for alice against the ChatStandIn server,
 * with bob connected as a separate ChatSession. Device records what bob's session sees, and Screen
 * records what alice's screen is told. Both use CopyOnWriteArrayLists because callbacks and the
 * idleUntil polling may run on different threads. Each test connects the users first, then opens
 * the chat, then the screen; the room key that openChat returns is what openScreen needs. After
 * acting, each test polls the Room database through db and rows until the expected state appears.
 */
package chat.client

import app.chat.db.ChatDbMessage
import app.chat.model.Message as ChatMessage
import app.chat.model.ChatChannel
import app.chat.request2.UserPresence
import app.chat.request2.ChannelAddRequest
import app.channel.MessageStorageAction
import app.messaging.Message
import app.messaging.MessageListener as ChannelListener
import chat.client2.ChatError
import chat.client2.OnChannelAddedObserver
import chat.client2.ResultCallback
import chat.response.UserPresenceEvent
import com.calmevo.collaboration_suite_utils.ContextRetainer
import com.privator.android_chat_sdk.persistence.PrivatorChatDatabase
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The chat screen's controller over alice's chat client, connected to the stand-in chat socket,
 * with bob on another device.
 */
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {

    /**
     * Started before and stopped after each test, so each test gets its own server, clients and
     * sessions.
     */
    private val chat = ChatStandIn()

    @Before
    fun setUp() = chat.start()

    @After
    fun tearDown() = chat.stop()

    /** What bob's device sees. */
    private class Device : OnChannelAddedObserver, ChannelListener {
        val connected = CopyOnWriteArrayList<Boolean>()
        val received = CopyOnWriteArrayList<ChatMessage>()
        val typing = CopyOnWriteArrayList<String>()
        // Only the CONNECTED state is recorded, and tests wait for it before acting as bob.
        override fun onStateChanged(state: chat.client2.ConnectionState) { if (state == chat.client2.ConnectionState.CONNECTED) connected += true }
        override fun onError(error: Throwable) = Unit
        override fun onChatError(error: ChatError) = Unit
        override fun onChannelAdded(channel: Message) = Unit
        override fun onChannelRemoved(channel: Message) = Unit
        override fun onMessage(message: ChatMessage) { received += message }
        override fun onPresence(event: UserPresenceEvent) = Unit
        override fun onTokenAboutToExpire(expiresAt: Date) = Unit
        override fun onTokenExpired() = Unit
        override fun onItemAdded(item: ChatMessage) = Unit
        override fun onItemUpdated(item: ChatMessage) = Unit
        override fun onItemRemoved(item: ChatMessage) = Unit
        override fun onMessageRead(message: Message) = Unit
        override fun onWarning(warning: String) = Unit
        override fun onTitleChanged(title: String) = Unit
        override fun onEvent(event: UserPresenceEvent) = Unit
        // Records the typing text bob receives; the typing test expects it to be alice's user id.
        override fun onTextChanged(message: Message, text: String) { typing += text }
        override fun onSubjectChanged(message: Message, subject: String) = Unit
    }

    /** What alice's chat screen is told. */
    private class Screen : SyncListener {
        val presence = CopyOnWriteArrayList<UserPresenceEvent>()
        val closed = CopyOnWriteArrayList<Boolean>()
        override fun onStart() { closed += true }
        override fun onStop() = Unit
        override fun onReady(ready: Boolean) = Unit
        override fun onReset() = Unit
        override fun onBatch(messages: List<ChatDbMessage>) = Unit
        /**
         * Presence events are kept in arrival order. The tests read bob's single event first and
         * later the last event.
         */
        override fun onUpdate(event: UserPresenceEvent) { presence += event }
        override fun onSession(message: ChatDbMessage) = Unit
    }

    /** Reads the chat database off the main thread, as Room requires. */
    private fun <T> db(query: (PrivatorChatDatabase) -> T): T = Executors.newSingleThreadExecutor().submit(Callable {
        query(PrivatorChatDatabase.getDatabase(ContextRetainer.context))
    }).get()

    /** [author]'s stored messages in room [roomId]. */
    private fun rows(roomId: Long, author: String = "alice") = db { it.getMessageDao().getMessagesByAuthor(roomId, author).toList() }

    @Test
    fun sentMessageIsStoredPendingThenConfirmedAndReachesBob() {
        val bob = Device()
        chat.device("bob", bob)
        chat.idleUntil { bob.connected.isNotEmpty() }
        val alice = chat.connect("alice")
        val key = chat.openChat(alice, "bob")
        val screen = chat.openScreen(alice, key, Screen())
        // The local id of the room opened above; rows are looked up by it.
        val roomId = alice.storage!!.rooms!![key]!!.id!!

        screen.sendTextMessage("hello bob")
        // Waits both for bob to receive the message and for alice's stored row to gain a
        // createdAt, which is when the ack has been applied.
        chat.idleUntil { bob.received.isNotEmpty() && rows(roomId).any { it.createdAt != null } }
        val sent = bob.received.single()
        assertEquals("hello bob", sent.messageBody)
        assertEquals("alice", sent.senderId)
        // One row: the pending one (keyed by its local send time), confirmed in place by the ack.
        val row = rows(roomId).single()
        // The pending marker key is still present in the row's JSON after confirmation. The JSON
        // itself is passed as the failure message.
        assertTrue(row.json, JSONObject(row.json).has("pending_insertion_alice"))
        assertEquals(sent.messageId, row.messageId)
        assertEquals("hello bob", row.author)
        assertNotNull(row.createdAt)
    }

    @Test
    fun typingReadReceiptAndPresenceReachTheOtherUser() {
        val bob = Device()
        val bobDevice = chat.device("bob", bob)
        chat.idleUntil { bob.connected.isNotEmpty() }
        val alice = chat.connect("alice")
        val key = chat.openChat(alice, "bob")
        val events = Screen()
        val screen = chat.openScreen(alice, key, events)
        // Opening the screen is expected to deliver a presence event for bob, who is online
        // because his device connected first.
        chat.idleUntil { events.presence.isNotEmpty() }
        assertEquals(UserPresence.ONLINE, events.presence.single { it.userId == "bob" }.presence)

        // bob's session must hold the channel before a listener can be attached to it.
        chat.idleUntil { bobDevice.getChannelStorage().messages.isNotEmpty() }
        val bobChannel = bobDevice.getChannelStorage().messages.single()
        bobChannel.addListener(bob)
        screen.stopTypingIndicator()
        chat.idleUntil { bob.typing.isNotEmpty() }
        assertEquals("alice", bob.typing.first())

        // bob reads alice's message: the read position (SEEN) reaches alice
        screen.sendTextMessage("seen?")
        chat.idleUntil { bob.received.isNotEmpty() }
        val read = bob.received.single().messageId
        // bob loads the status at the message he received, which the test treats as reading it.
        // Both callbacks are ignored.
        bobChannel.conversation.loadStatus(read, object : ResultCallback<ChatChannel> {
            override fun onSuccess(result: ChatChannel) = Unit
            override fun onError(error: ChatError?) = Unit
        })
        val serverId = alice.storage!!.rooms!![key]!!.serverId!!
        // The read position is stored under bob and the room's server id. The wait ends when it
        // equals the id of the message bob read.
        chat.idleUntil { db { it.getAttachmentDao().getThreadByKey("bob", serverId) }?.messageSid == read }
        assertEquals(read, db { it.getAttachmentDao().getThreadByKey("bob", serverId) }?.messageSid)

        // bob leaves: alice sees him offline with his last access
        bobDevice.disconnect()
        // Waits for a second presence event, the one caused by bob's disconnect.
        chat.idleUntil { events.presence.size > 1 }
        assertEquals(UserPresence.OFFLINE, events.presence.last().presence)
        assertNotNull(events.presence.last().lastAccess)
    }

    @Test
    fun olderPagesLoadFromTheServer() {
        // bob opens the channel and writes 60 messages before alice connects; a page holds 50
        val bob = Device()
        val bobDevice = chat.device("bob", bob)
        chat.idleUntil { bob.connected.isNotEmpty() }
        val added = CopyOnWriteArrayList<Message>()
        bobDevice.addChannel(ChannelAddRequest("alice"), object : ResultCallback<Message> {
            override fun onSuccess(result: Message) { added += result }
            override fun onError(error: ChatError?) = Unit
        })
        chat.idleUntil { added.isNotEmpty() }
        // sendMessage returns whether the server accepted the message, and each of the 60 must be
        // accepted.
        repeat(60) { assertTrue(chat.server.sendMessage("bob", "alice", "m$it")) }
        val alice = chat.connect("alice")
        val key = chat.openChat(alice, "bob")
        val roomId = alice.storage!!.rooms!![key]!!.id!!
        chat.openScreen(alice, key, Screen())
        // The first page is expected to hold the newest 50 messages, m10 to m59.
        chat.idleUntil { rows(roomId, "bob").size == 50 }
        assertEquals((10 until 60).map { "m$it" }.toSet(), rows(roomId, "bob").map { it.author }.toSet())

        // scrolled to the oldest shown, the older page comes from the server
        chat.idleUntil { chat.scrollScreenToOldest(); rows(roomId, "bob").size == 60 }
        assertEquals((0 until 60).map { "m$it" }.toSet(), rows(roomId, "bob").map { it.author }.toSet())
    }

    @Test
    fun closingWithDeleteAllMessagesDeletesTheChannel() {
        val alice = chat.connect("alice")
        val key = chat.openChat(alice, "bob")
        // DELETE_ALL_MESSAGES is applied when the screen closes. closeScreen pauses, stops and
        // destroys the last activity opened.
        chat.openScreen(alice, key, Screen(), MessageStorageAction.DELETE_ALL_MESSAGES)
        chat.closeScreen()
        // Waits until alice's room is removed from local storage.
        chat.idleUntil { alice.storage!!.rooms!![key] == null }
        assertEquals(null, alice.storage!!.rooms!![key])
        // the channel is gone on the server too: bob can no longer write on it
        chat.idleUntil { !chat.server.sendMessage("bob", "alice", "still there?") }
        assertTrue(!chat.server.sendMessage("bob", "alice", "still there?"))
    }
}
