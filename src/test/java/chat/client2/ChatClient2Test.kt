/*
 * Drives ChatClient2 end to end against an in-process socket.io server on a local port. The
 * @Before starts the server with handlers for the auth verdict, paginated channel lists, channel
 * details, presence subscription and message add. Each test then builds a ChatService over a
 * ConfiguredSocketConnection, wraps it in ChatClient2 and connects with a token. The server keeps
 * its state in fields that the tests read: accepted messages, and connected sockets through which
 * a test pushes events back. Recorders collect callbacks in thread-safe lists because the socket
 * delivers on its own threads, and idleUntil pumps the Robolectric main looper between polls.
 */
package chat.client2

import android.os.Looper
import app.auth.Deployment
import app.auth.HostConfig
import app.auth.Region
import app.chat.InternalChannel
import app.chat.model.Message as ChatMessage
import app.chat.request2.SendMessageRequest
import app.messaging.Message
import app.messaging.MessageListener
import app.token.TokenHolder
import chat.response.UserPresenceEvent
import chat.service.ChatService
import androidx.startup.AppInitializer
import backend.localConfiguration
import backend.startOnLocalPort
import org.robolectric.RuntimeEnvironment
import com.calmevo.collaboration_suite_utils.IntegrationInfo
import com.corundumstudio.socketio.AckRequest
import com.corundumstudio.socketio.SocketIOClient
import com.corundumstudio.socketio.SocketIOServer
import socket.auth.TokenExpiredException
import logging.PriorityLogger
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import socket.connection.ConfiguredSocketConnection
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The chat client over the chat service and a real socket, against a small chat server on
 * 127.0.0.1 that authorises by the "token" header and keeps channels and messages.
 */
@RunWith(RobolectricTestRunner::class)
class ChatClient2Test {

    private var port = 0
    private lateinit var server: SocketIOServer
    /**
     * Every message accepted through channel:message:add, in arrival order; its size sets the next
     * id, so the first message becomes m1 and the next m2.
     */
    private val messages = CopyOnWriteArrayList<Map<String, Any?>>()
    /**
     * Filled on each socket connect; tests call single() on it, which holds only while exactly one
     * client connects per test.
     */
    private val clients = CopyOnWriteArrayList<SocketIOClient>()

    /**
     * Builds a channel in the map shape the server sends; deletedAt stays null unless passed, and
     * only c2 on page two passes one.
     */
    private fun channel(id: String, participants: List<String>, deletedAt: String? = null) = mapOf(
        "channelId" to id, "companyId" to "acme", "participants" to participants,
        "lastReadUserMessage" to emptyList<Any>(), "createdAt" to "2024-01-01T00:00:00.000Z",
        "deletedAt" to deletedAt
    )

    /** Two pages: a one-to-one channel and a group, then a deleted one-to-one channel. */
    private val pages = listOf(
        listOf(channel("c1", listOf("alice", "bob")), channel("g1", listOf("alice", "bob", "carol"))),
        listOf(channel("c2", listOf("alice", "dave"), deletedAt = "2024-02-01T00:00:00.000Z"))
    )

    /**
     * Wraps a payload in the status-200 envelope that every handler's success reply uses.
     */
    private fun ok(data: Any?) = mapOf("status" to 200, "data" to data)

    @Before
    fun startServer() {
        // The chat socket's headers name the library, as androidx.startup sets it up at app start.
        AppInitializer.getInstance(RuntimeEnvironment.getApplication())
            .initializeComponent(IntegrationInfo::class.java)
        // The server is created per test and stopped in stopServer, so no channel or message state
        // carries between tests.
        server = SocketIOServer(localConfiguration("/chat"))
        server.addConnectListener { client ->
            clients += client
            // The client's socket.io 2.1.0 hands events buffered before its own connect to the
            // listeners with the event name as first argument, so the verdict follows once it has connected.
            Thread {
            // Sleeping on a separate thread lets the connect listener return at once, so the
            // verdict is sent only after the client is connected.
            Thread.sleep(200)
            val token = client.handshakeData.httpHeaders.get("token")
            // The verdict rests only on the token header: jwt-alice is accepted and any other
            // token, such as jwt-old in refusedTokenFailsWithTokenExpired, is refused.
            if (token == "jwt-alice") {
                // The accepted user's own channel list names only c1.
                client.sendEvent("chat:auth:succeeded", ok(mapOf(
                    "userId" to "alice", "companyId" to "acme", "createdAt" to "2024-01-01T00:00:00.000Z",
                    "channels" to listOf("c1"), "active" to true
                )))
            } else {
                // This error object is what the refused-token test expects the client to surface
                // as a TokenExpiredException.
                client.sendEvent("chat:auth:failed", mapOf("error" to mapOf("shortDescription" to "expired", "code" to "002", "message" to "Token expired")))
            }
            }.start()
        }
        // The anchor is a page index sent as a string, and a missing anchor means page 0. The
        // reply carries the next index while pages remain: the first call returns page 0 with
        // anchor "1", the second returns page 1 with a null anchor, which ends the paging.
        server.addEventListener("channels:details:paginated", Map::class.java) { _, data, ack: AckRequest ->
            val page = (data["anchor"] as String?)?.toInt() ?: 0
            ack.sendAckData(ok(mapOf("channels" to pages[page], "anchor" to if (page + 1 < pages.size) "${page + 1}" else null)))
        }
        // Answers any requested channel id with a two-member channel of alice and bob.
        server.addEventListener("user:channel:details", Map::class.java) { _, data, ack: AckRequest ->
            ack.sendAckData(ok(channel(data["channelId"] as String, listOf("alice", "bob"))))
        }
        // Every subscription ack reports bob online, which is the single presence event the
        // channel listeners wait for.
        server.addEventListener("user:socket:subscription", Map::class.java) { _, _, ack: AckRequest ->
            ack.sendAckData(ok(listOf(mapOf("userId" to "bob", "presence" to "online"))))
        }
        // Echoes the submitted body and attributes back with a sequential id and alice as sender,
        // whatever socket sent it; this ack is what the send callback receives.
        server.addEventListener("channel:message:add", Map::class.java) { _, data, ack: AckRequest ->
            val message = mapOf(
                "messageId" to "m${messages.size + 1}", "channelId" to data["channelId"], "senderId" to "alice",
                "messageBody" to data["messageBody"], "createdAt" to "2024-01-01T00:00:01.000Z",
                "attributes" to data["attributes"]
            )
            // Stored before the ack goes out, so a test that has seen the send callback can
            // already read it here.
            messages += message
            ack.sendAckData(ok(message))
        }
        // startOnLocalPort returns the port the server bound, which config.baseUrl then reports.
        port = server.startOnLocalPort()
    }

    /**
     * Services built by connectedClient, kept so stopServer can disconnect each one.
     */
    private val services = CopyOnWriteArrayList<ChatService>()

    @After
    fun stopServer() {
        // Clients disconnect before the server stops, so their sockets close from the client side
        // first.
        services.forEach { it.disconnect() }
        server.stop()
    }

    private val config = object : HostConfig {
        override val logger: PriorityLogger? = null
        override val appId = "app"
        // A getter, so the URL is built from port at the moment the connection asks for it rather
        // than when the test class is constructed.
        override val baseUrl get() = "http://127.0.0.1:$port"
        override val deployment = Deployment.Sandbox
        override val tracker = OkHttpClient()
        override val region = Region.Eu
    }

    /**
     * Records client-level callbacks: states, errors and messages. onChatError stores only the
     * cause, so a single errors list serves both error paths.
     */
    private class Recorder : OnChannelAddedObserver {
        val states = CopyOnWriteArrayList<ConnectionState>()
        val errors = CopyOnWriteArrayList<Throwable>()
        val received = CopyOnWriteArrayList<ChatMessage>()
        override fun onStateChanged(state: ConnectionState) { states += state }
        override fun onError(error: Throwable) { errors += error }
        override fun onChatError(error: ChatError) { errors += error.cause }
        override fun onChannelAdded(channel: Message) = Unit
        override fun onChannelRemoved(channel: Message) = Unit
        override fun onMessage(message: ChatMessage) { received += message }
        override fun onPresence(event: UserPresenceEvent) = Unit
        override fun onTokenAboutToExpire(expiresAt: Date) = Unit
        override fun onTokenExpired() = Unit
    }

    /**
     * Channel-level listener that keeps only added messages and presence events.
     */
    private class ChannelRecorder : MessageListener {
        val added = CopyOnWriteArrayList<ChatMessage>()
        val presence = CopyOnWriteArrayList<UserPresenceEvent>()
        override fun onItemAdded(item: ChatMessage) { added += item }
        override fun onItemUpdated(item: ChatMessage) = Unit
        override fun onItemRemoved(item: ChatMessage) = Unit
        override fun onMessageRead(message: Message) = Unit
        override fun onWarning(warning: String) = Unit
        override fun onTitleChanged(title: String) = Unit
        override fun onEvent(event: UserPresenceEvent) { presence += event }
        override fun onTextChanged(message: Message, text: String) = Unit
        override fun onSubjectChanged(message: Message, subject: String) = Unit
    }

    /** Runs the main looper until [done] holds; the socket and the observers work on other threads. */
    private fun idleUntil(done: () -> Boolean) {
        // Bounded at 500 rounds with a 10 ms sleep each, about five seconds plus idle time. It
        // returns quietly on timeout, so a miss surfaces in the next assertion.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
    }

    /**
     * Each call makes a fresh service and client. The recorder is attached before connect so the
     * CONNECTING state is recorded too.
     */
    private fun connectedClient(token: String, recorder: Recorder): ChatClient2 {
        val service = ChatService(config, ConfiguredSocketConnection(config)).also { services += it }
        val client = ChatClient2(service)
        client.addObserver(recorder)
        client.connect(TokenHolder(token))
        return client
    }

    @Test
    fun connectLoadsTheOneToOneChannelsThenSendsAndReceives() {
        val recorder = Recorder()
        val client = connectedClient("jwt-alice", recorder)
        idleUntil { ConnectionState.CONNECTED in recorder.states }

        // Exactly these two states, in this order, with nothing between them.
        assertEquals(listOf(ConnectionState.CONNECTING, ConnectionState.CONNECTED), recorder.states.toList())
        assertEquals("alice", client.getLoggedUser()?.userId)
        val channels = client.getChannelStorage().messages
        // Of c1, g1 and c2 across both pages, only c1 is stored: the three-member group and the
        // channel with deletedAt are absent. The title here equals the channel id.
        assertEquals(listOf("c1"), channels.map { it.title })

        // The cast reaches addListener and conversation, which the stored item type does not
        // offer.
        val channel = channels.single() as InternalChannel
        val listener = ChannelRecorder()
        channel.addListener(listener)
        // Adding a listener leads to the subscription request, whose ack carries bob's presence.
        idleUntil { listener.presence.isNotEmpty() }
        assertEquals("bob", listener.presence.single().userId)

        val sent = CopyOnWriteArrayList<ChatMessage>()
        // The request goes out as channel:message:add; the server stores it and acks it as m1.
        channel.conversation.submit(SendMessageRequest("c1", "hello bob"), object : ResultCallback<ChatMessage> {
            override fun onSuccess(result: ChatMessage) { sent += result }
            override fun onError(error: ChatError?) = Unit
        })
        // Waits for both the send callback and the channel listener, so each has seen m1 before
        // the server pushes m2.
        idleUntil { sent.isNotEmpty() && listener.added.isNotEmpty() }
        assertEquals("hello bob", messages.single()["messageBody"])
        assertEquals("m1", sent.single().messageId)
        assertEquals(listOf("m1"), listener.added.map { it.messageId })

        // Pushes bob's message from the server side onto the only connected socket, as the server
        // would on a new message.
        clients.single().sendEvent("channel:message:added", mapOf("channelId" to "c1", "message" to mapOf(
            "messageId" to "m2", "channelId" to "c1", "senderId" to "bob", "messageBody" to "hi alice",
            "createdAt" to "2024-01-01T00:00:02.000Z", "attributes" to "{}"
        )))
        // The client observer gets both the own send m1 and the pushed m2; the channel listener
        // sees them in the same order.
        idleUntil { recorder.received.size == 2 && listener.added.size == 2 }
        assertEquals(listOf("hello bob", "hi alice"), recorder.received.map { it.messageBody })
        assertEquals(listOf("m1", "m2"), listener.added.map { it.messageId })

        client.disconnect()
        // Checked right after disconnect with no idling, so storage must already be empty when
        // disconnect returns.
        assertTrue(client.getChannelStorage().messages.isEmpty())
    }

    @Test
    fun aChannelListenerStillHearsMessagesAfterAnotherIsRemoved() {
        val recorder = Recorder()
        val client = connectedClient("jwt-alice", recorder)
        idleUntil { ConnectionState.CONNECTED in recorder.states }
        val channel = client.getChannelStorage().messages.single() as InternalChannel
        val staying = ChannelRecorder()
        val leaving = ChannelRecorder()
        channel.addListener(staying)
        channel.addListener(leaving)
        // Waiting on staying's presence means both listeners are registered and the subscription
        // is answered before one is removed.
        idleUntil { staying.presence.isNotEmpty() }

        // Only leaving is removed; staying must still get m2 afterwards.
        channel.removeListener(leaving)
        clients.single().sendEvent("channel:message:added", mapOf("channelId" to "c1", "message" to mapOf(
            "messageId" to "m2", "channelId" to "c1", "senderId" to "bob", "messageBody" to "hi alice",
            "createdAt" to "2024-01-01T00:00:02.000Z", "attributes" to "{}"
        )))
        idleUntil { staying.added.isNotEmpty() }
        assertEquals(listOf("m2"), staying.added.map { it.messageId })
    }

    @Test
    fun refusedTokenFailsWithTokenExpired() {
        val recorder = Recorder()
        // The server refuses every token other than jwt-alice.
        val client = connectedClient("jwt-old", recorder)
        idleUntil { recorder.errors.isNotEmpty() }

        // The refusal yields exactly one error, a TokenExpiredException; the last state is FAILED
        // and no channels were loaded.
        assertTrue(recorder.errors.single() is TokenExpiredException)
        assertEquals(ConnectionState.FAILED, recorder.states.last())
        assertTrue(client.getChannelStorage().messages.isEmpty())
    }
}
