package chat

import android.os.Looper
import app.auth.Deployment
import app.auth.Region
import app.modules.core.Module
import app.modules.core.ModuleObserver
import app.modules.core.ModuleStatus
import backend.StandInBackend
import configuration.SimpleChatConfiguration
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sdk.client.AccessTokenProvider
import sdk.client.Callback
import sdk.client.PrivatorSDK
import sdk.client.SdkConfiguration
import sdk.client.Session
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Connect chat: the SDK, with chat on, opens alice's session; the chat module fetches its token
 * over the switchboard socket, authorises on the chat socket, loads the channels and reports
 * CONNECTED; a token the chat socket refuses leaves the module DISCONNECTED.
 */
@RunWith(RobolectricTestRunner::class)
class ChatModuleConnectTest {

    private val appId = "APP_ID_PLACEHOLDER"
    private val backend = StandInBackend()
    private val statuses = CopyOnWriteArrayList<Pair<Module, ModuleStatus>>()
    private val observer = object : ModuleObserver {
        override fun onReady(module: Module) = Unit
        override fun onError(module: Module, throwable: Throwable) = Unit
        override fun onDisconnected(module: Module) = Unit
        override fun onStatusChanged(module: Module, moduleStatus: ModuleStatus) { statuses += module to moduleStatus }
    }

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        app.contentResolver.acquireContentProviderClient("${app.packageName}.androidx-startup")!!.close()
        backend.accounts.addApp(appId)
        backend.accounts.addUser(appId, "alice", displayName = "alice")
    }

    @After
    fun tearDown() {
        PrivatorSDK.getInstance().unregisterListener(observer)
        PrivatorSDK.getInstance().reset()
        backend.stop()
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("no $what; statuses $statuses")
    }

    private fun openAliceSession(): PrivatorSDK {
        val builder = SdkConfiguration.SdkConfigurationBuilder(appId, Deployment.Production, Region.Eu)
            .tools { it.withChat { chat -> chat.onChatInfo(SimpleChatConfiguration()) } }
        // The configuration takes the default HTTP stack when it is built.
        SdkConfiguration.defaultHttpStack = OkHttpClient.Builder()
            .addInterceptor(backend.route(builder.build().baseUrl.removePrefix("https://"))).build()
        val configuration = builder.build()
        backend.start(publicUrl = configuration.baseUrl)
        val sdk = PrivatorSDK.getInstance()
        sdk.initialize(configuration)
        sdk.registerListener(observer)
        val token = backend.accounts.issueToken("alice")
        sdk.openSession(Session("alice", object : AccessTokenProvider {
            override fun provideAccessToken(userId: String, callback: Callback<String>) = callback.success(token)
        }, null), null)
        return sdk
    }

    @Test
    fun chatModuleConnects() {
        val sdk = openAliceSession()
        val chat = sdk.getChatModuleImpl()!!
        waitFor("chat CONNECTED") { chat to ModuleStatus.CONNECTED in statuses }
        assertEquals(ModuleStatus.CONNECTED, chat.status)
    }

    @Test
    fun refusedChatTokenDisconnectsTheModule() {
        // The switchboard hands out a token the chat socket does not know: it answers chat:auth:failed 007.
        backend.switchboard.chatTokens = { "chat-refused" }
        val sdk = openAliceSession()
        val chat = sdk.getChatModuleImpl()!!
        waitFor("chat DISCONNECTED") { chat to ModuleStatus.DISCONNECTED in statuses }
        assertEquals(listOf(ModuleStatus.READY, ModuleStatus.CONNECTING, ModuleStatus.DISCONNECTED),
            statuses.filter { it.first == chat }.map { it.second })
    }
}
