package chat.client

import android.os.Looper
import app.auth.Deployment
import app.auth.HostConfig
import app.auth.Region
import app.chat.request.UserProfile
import androidx.startup.AppInitializer
import backend.ChatSocketServer
import chat2.IncomingChatMessage
import com.calmevo.collaboration_suite_utils.ContextRetainer
import com.calmevo.collaboration_suite_utils.IntegrationInfo
import logging.PriorityLogger
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The chat client connected to the stand-in chat socket: alice connects with her chat token,
 * opens a chat with bob (the one-to-one channel is created on the server) and receives what bob
 * sends on it from another device.
 */
@RunWith(RobolectricTestRunner::class)
class ReceiveChatMessageTest {

    private val port = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
    private val server = ChatSocketServer(port)
    private var client: SyncClient? = null

    private val config = object : HostConfig {
        override val logger: PriorityLogger? = null
        override val appId = "app"
        override val baseUrl get() = "http://127.0.0.1:$port"
        override val deployment = Deployment.Sandbox
        override val tracker = OkHttpClient()
        override val region = Region.Eu
    }

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        ContextRetainer().create(app)
        AppInitializer.getInstance(app).initializeComponent(IntegrationInfo::class.java)
        server.start()
    }

    @After
    fun tearDown() {
        client?.disconnect()
        server.stop()
    }

    private fun idleUntil(done: () -> Boolean) {
        repeat(800) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
    }

    @Test
    fun connectOpenChatAndReceive() {
        val states = CopyOnWriteArrayList<ConnectionState>()
        val received = CopyOnWriteArrayList<IncomingChatMessage>()
        val opened = CopyOnWriteArrayList<String>()
        val chat = SyncClient.create(config).also { client = it }
        // The client holds its listeners weakly.
        val stateListener = object : ConnectionListener {
            override fun onOpen() = Unit
            override fun onStateChange(state: ConnectionState) { states += state }
            override fun onHeartbeat(date: Date) = Unit
        }
        val messageListener = object : MessageListener {
            override fun onMessage(message: IncomingChatMessage) { received += message }
        }
        chat.addListener(stateListener)
        chat.addMessageListener(messageListener)
        chat.connect("alice", server.issueToken("alice"))
        idleUntil { ConnectionState.StoppedState in states }
        assertTrue(states.toString(), ConnectionState.StoppedState in states)

        chat.subscribeTo("bob", object : EventListener {
            override fun onEvent(name: String, profile: UserProfile) { opened += name }
            override fun onError(error: Throwable) = Unit
        })
        idleUntil { opened.isNotEmpty() }
        assertEquals(listOf("alice#bob"), opened.toList())

        // bob answers on the new channel from his own device
        assertTrue(server.sendMessage("bob", "alice", "hi alice"))
        idleUntil { received.isNotEmpty() }
        assertEquals("hi alice", received.single().messageBody)
        assertEquals("bob", received.single().author)
        assertEquals("alice#bob", received.single().channelId)
    }
}
