/*
 * Drives a ChannelRepository under Robolectric with a Socket.IO server on a local port and the
 * chat database. setUp prepares the context, prefs and empty tables, then starts a server that has
 * two behaviours. It sends an auth success only to a client whose token header is jwt-alice. It
 * answers every paginated channel-details request with the single channel c1, between alice and
 * bob. The test seeds a leftover room, builds the repository, connects a ChatSession and passes it
 * to onChatConnected, then checks the repository and the database. All database work runs on the
 * single io thread, and idleUntil drives main-looper callbacks.
 */
package app.channel

import android.os.Looper
import app.auth.Deployment
import app.auth.HostConfig
import app.auth.Region
import app.chat.db.ChatDbChannel
import app.prefs.GlobalPrefs
import app.token.TokenHolder
import androidx.startup.AppInitializer
import backend.localConfiguration
import backend.startOnLocalPort
import chat.client2.ChatError
import chat.client2.ChatSession
import chat.client2.ConnectionState
import chat.client2.OnChannelAddedObserver
import chat.response.UserPresenceEvent
import com.calmevo.collaboration_suite_utils.ContextRetainer
import com.calmevo.collaboration_suite_utils.IntegrationInfo
import com.corundumstudio.socketio.AckRequest
import com.corundumstudio.socketio.SocketIOServer
import com.privator.android_chat_sdk.persistence.PrivatorChatDatabase
import logging.PriorityLogger
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * The channel repository fed by a chat session that connects with a token to a small chat
 * server on 127.0.0.1: the server's one-to-one channels are stored in the chat database.
 */
@RunWith(RobolectricTestRunner::class)
class ChannelRepositoryTest {

    private var port = 0
    private lateinit var server: SocketIOServer
    private lateinit var db: PrivatorChatDatabase
    /**
     * Single thread for every database call; tearDown shuts it down with shutdownNow.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Each ChatSession the test creates is kept here so tearDown can disconnect it even when an
     * assertion fails before the end.
     */
    private val sessions = CopyOnWriteArrayList<ChatSession>()

    /**
     * Wraps a payload in the status-200 envelope that the server sends both with events and with
     * acks.
     */
    private fun ok(data: Any?) = mapOf("status" to 200, "data" to data)

    /**
     * One channel record as the details response lists it; only the id and the participants vary
     * between calls.
     */
    private fun channel(id: String, participants: List<String>) = mapOf(
        "channelId" to id, "companyId" to "acme", "participants" to participants,
        "lastReadUserMessage" to emptyList<Any>(), "createdAt" to "2024-01-01T00:00:00.000Z"
    )

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        // Must run before getDatabase below, which reads ContextRetainer.context.
        ContextRetainer().create(app)
        AppInitializer.getInstance(app).initializeComponent(IntegrationInfo::class.java)
        GlobalPrefs.init(app, "privator_chat_module_prefs")
        db = PrivatorChatDatabase.getDatabase(ContextRetainer.context)
        // Each test starts with no rows in any table.
        onIo { db.clearAllTables() }
        server = SocketIOServer(localConfiguration("/chat"))
        server.addConnectListener { client ->
            Thread {
                // The auth event is sent from its own thread 200 ms after the connect, not from
                // inside the server's connect callback.
                Thread.sleep(200)
                // Any other token gets no auth event at all.
                if (client.handshakeData.httpHeaders.get("token") == "jwt-alice") {
                    client.sendEvent("chat:auth:succeeded", ok(mapOf(
                        "userId" to "alice", "companyId" to "acme", "createdAt" to "2024-01-01T00:00:00.000Z",
                        "channels" to listOf("c1"), "active" to true
                    )))
                }
            }.start()
        }
        // Whatever the request payload, the reply is always the same page: channel c1 with a null
        // anchor.
        server.addEventListener("channels:details:paginated", Map::class.java) { _, _, ack: AckRequest ->
            ack.sendAckData(ok(mapOf("channels" to listOf(channel("c1", listOf("alice", "bob"))), "anchor" to null)))
        }
        // config.baseUrl reads port each time it is called, so the port must be set here before
        // any session connects.
        port = server.startOnLocalPort()
    }

    @After
    fun tearDown() {
        // Sessions are disconnected before the server stops, and shutdownNow interrupts any io
        // task still pending.
        sessions.forEach { it.disconnect() }
        server.stop()
        io.shutdownNow()
    }

    /**
     * Waits up to 10 s for the block on the io thread; a timeout or an exception thrown in the
     * block comes out of get and fails the test.
     */
    private fun <T> onIo(block: () -> T): T = io.submit(block).get(10, TimeUnit.SECONDS)

    /**
     * Drains the main looper and polls done up to 500 times with a 10 ms sleep between polls,
     * about 5 s in all. On timeout it returns silently, which leaves the assertions that follow to
     * fail.
     */
    private fun idleUntil(done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
    }

    /**
     * baseUrl is a getter because this object is built when the test class is constructed, while
     * port is still 0. setUp assigns the real port later.
     */
    private val config = object : HostConfig {
        override val logger: PriorityLogger? = null
        override val appId = "app"
        override val baseUrl get() = "http://127.0.0.1:$port"
        override val deployment = Deployment.Sandbox
        override val tracker = OkHttpClient()
        override val region = Region.Eu
    }

    /**
     * Records SessionListener callbacks under these names as they stand. onOpen adds to offline,
     * onClose adds to online, and each onError reason is added to loaded.
     */
    private class Events : SessionListener {
        val offline = CopyOnWriteArrayList<Unit>()
        val online = CopyOnWriteArrayList<Unit>()
        val loaded = CopyOnWriteArrayList<String>()
        override fun onOpen() { offline += Unit }
        override fun onClose() { online += Unit }
        override fun onError(reason: String) { loaded += reason }
    }

    /**
     * Keeps the sequence of connection states it is told about; every other callback does nothing.
     */
    private class States : OnChannelAddedObserver {
        val states = CopyOnWriteArrayList<ConnectionState>()
        override fun onStateChanged(state: ConnectionState) { states += state }
        override fun onError(error: Throwable) = Unit
        override fun onChatError(error: ChatError) = Unit
        override fun onChannelAdded(channel: app.messaging.Message) = Unit
        override fun onChannelRemoved(channel: app.messaging.Message) = Unit
        override fun onMessage(message: app.chat.model.Message) = Unit
        override fun onPresence(event: UserPresenceEvent) = Unit
        override fun onTokenAboutToExpire(expiresAt: Date) = Unit
        override fun onTokenExpired() = Unit
    }

    @Test
    fun connectedSessionChannelsAreStoredAndStaleRoomsRemoved() {
        // A room of an earlier session whose channel is gone from the server.
        onIo {
            // Row alice#carol with server id gone. The server never lists this room, so the sync
            // is expected to remove it.
            db.getConversationDao().saveConversation(ChatDbChannel("alice#carol", false, "").apply { serverId = "gone" })
        }
        val events = Events()
        val repository = ChannelRepository(
            db.getConversationDao(), db.getUserDao(), db.getAttachmentDao(), events, null
        )
        // The seeded row must be visible through containsRoom once onOpen has reported to offline.
        idleUntil { events.offline.isNotEmpty() }
        assertTrue(repository.containsRoom("alice#carol"))

        // The session is added to sessions at once so that tearDown disconnects it.
        val session = ChatSession(config).also { sessions += it }
        val states = States()
        session.addObserver(states)
        // jwt-alice is the only token the server in setUp answers with chat:auth:succeeded.
        session.connect(TokenHolder("jwt-alice"))
        idleUntil { ConnectionState.CONNECTED in states.states }

        repository.onChatConnected(session)
        // Waits for both outcomes, the new key reported and the stale room gone, since either one
        // may finish first.
        idleUntil { "alice#bob" in events.loaded && !repository.containsRoom("alice#carol") }

        // Exactly one reason is expected, the key alice#bob; none is expected for the removed
        // room.
        assertEquals(listOf("alice#bob"), events.loaded.toList())
        assertTrue(events.online.isNotEmpty())
        // channelsByKey is nullable; its key set must contain the server's channel and nothing
        // else.
        assertEquals(setOf("alice#bob"), repository.channelsByKey?.keys)
        val stored = onIo { db.getConversationDao().getConversationById("alice#bob") }
        assertEquals("c1", stored?.serverId)
        // The stored row's id links it to its member rows, which must list both participants of
        // c1.
        val members = onIo { db.getUserDao().getChannelsByRef(stored!!.id!!) }
        assertEquals(setOf("alice", "bob"), members.map { it.userAlias }.toSet())
        assertNull(onIo { db.getConversationDao().getConversationById("alice#carol") })
    }
}
