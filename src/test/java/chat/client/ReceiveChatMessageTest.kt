package chat.client

import chat2.IncomingChatMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The chat client connected to the stand-in chat socket: alice connects with her chat token,
 * opens a chat with bob (the one-to-one channel is created on the server) and receives what bob
 * sends on it from another device.
 */
@RunWith(RobolectricTestRunner::class)
class ReceiveChatMessageTest {

    private val chat = ChatStandIn()

    @Before
    fun setUp() = chat.start()

    @After
    fun tearDown() = chat.stop()

    @Test
    fun connectOpenChatAndReceive() {
        val states = CopyOnWriteArrayList<ConnectionState>()
        val received = CopyOnWriteArrayList<IncomingChatMessage>()
        val client = chat.connect("alice", states)
        val messageListener = object : MessageListener {
            override fun onMessage(message: IncomingChatMessage) { received += message }
        }
        client.addMessageListener(messageListener)
        assertEquals(listOf("alice#bob"), listOf(chat.openChat(client, "bob")))

        // bob answers on the new channel from his own device
        assertTrue(chat.server.sendMessage("bob", "alice", "hi alice"))
        chat.idleUntil { received.isNotEmpty() }
        assertEquals("hi alice", received.single().messageBody)
        assertEquals("bob", received.single().author)
        assertEquals("alice#bob", received.single().channelId)
    }
}
