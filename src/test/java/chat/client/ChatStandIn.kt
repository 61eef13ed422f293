package chat.client

import android.os.Looper
import app.auth.Deployment
import app.auth.HostConfig
import app.auth.Region
import app.chat.request.UserProfile
import app.channel.MessageStorageAction
import app.token.TokenHolder
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.startup.AppInitializer
import backend.ChatSocketServer
import chat.client2.ChatSession
import chat.client2.OnChannelAddedObserver
import com.calmevo.collaboration_suite_utils.ContextRetainer
import com.calmevo.collaboration_suite_utils.IntegrationInfo
import logging.PriorityLogger
import okhttp3.OkHttpClient
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The stand-in chat socket on 127.0.0.1 and a [HostConfig] pointing at it; [connect] joins a user
 * through the chat client as ChatModule does, [device] a user's other device as a plain chat session.
 */
internal class ChatStandIn {

    val server = ChatSocketServer()
    private val clients = CopyOnWriteArrayList<SyncClient>()
    private val sessions = CopyOnWriteArrayList<ChatSession>()
    /** The clients hold their listeners weakly. */
    private val listeners = CopyOnWriteArrayList<Any>()

    val config = object : HostConfig {
        override val logger: PriorityLogger? = null
        override val appId = "app"
        override val baseUrl get() = "http://127.0.0.1:${server.port}"
        override val deployment = Deployment.Sandbox
        override val tracker = OkHttpClient()
        override val region = Region.Eu
    }

    fun start() {
        val app = RuntimeEnvironment.getApplication()
        ContextRetainer().create(app)
        AppInitializer.getInstance(app).initializeComponent(IntegrationInfo::class.java)
        server.start()
    }

    fun stop() {
        clients.forEach { it.disconnect() }
        sessions.forEach { it.disconnect() }
        server.stop()
    }

    /** Runs the main looper until [done] holds, for at most 30 s. */
    fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
    }

    /** Connects [userId] with a chat token and waits until the client reports it connected. */
    fun connect(userId: String, states: MutableList<ConnectionState> = CopyOnWriteArrayList()): SyncClient {
        val chat = SyncClient.create(config).also { clients += it }
        val stateListener = object : ConnectionListener {
            override fun onOpen() = Unit
            override fun onStateChange(state: ConnectionState) { states += state }
            override fun onHeartbeat(date: Date) = Unit
        }
        listeners += stateListener
        chat.addListener(stateListener)
        chat.connect(userId, server.issueToken(userId))
        idleUntil { ConnectionState.StoppedState in states }
        assertTrue(states.toString(), ConnectionState.StoppedState in states)
        return chat
    }

    /** Opens the chat of [chat]'s user with [alias] and returns the room key. */
    fun openChat(chat: SyncClient, alias: String): String {
        val opened = CopyOnWriteArrayList<String>()
        chat.subscribeTo(alias, object : EventListener {
            override fun onEvent(name: String, profile: UserProfile) { opened += name }
            override fun onError(error: Throwable) = Unit
        })
        idleUntil { opened.isNotEmpty() }
        return opened.single()
    }

    /** [userId]'s other device: a chat session of its own, observed by [observer]. */
    fun device(userId: String, observer: OnChannelAddedObserver): ChatSession =
        ChatSession(config).also {
            sessions += it
            it.addObserver(observer)
            it.connect(TokenHolder(server.issueToken(userId)))
        }

    private val screens = CopyOnWriteArrayList<ActivityController<AppCompatActivity>>()
    private val lists = CopyOnWriteArrayList<RecyclerView>()

    /**
     * The chat screen's controller for [roomKey], over a message list in a started activity;
     * [onClosed] is what becomes of the messages when the screen closes.
     */
    fun openScreen(chat: SyncClient, roomKey: String, events: SyncListener, onClosed: MessageStorageAction? = null): ChatController {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().also { screens += it }.get()
        val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
        activity.setContentView(list)
        lists += list
        // The screen hands the controller its room key once it is created.
        return ChatController(activity, chat, roomKey, events, list, onClosed, null).also { it.onChannelReady(roomKey) }
    }

    /**
     * Scrolls the list of the chat screen last opened to its oldest item as a user would, once the
     * shown items have settled; frames are drawn as the clock advances.
     */
    fun scrollScreenToOldest() {
        val list = lists.last()
        val frames = { repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) } }
        frames()
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        frames()
    }

    /** Closes the chat screen last opened. */
    fun closeScreen() {
        screens.removeAt(screens.size - 1).pause().stop().destroy()
    }
}
