/*
 * Drives the chat-enabled SDK inside Robolectric against an in-process backend, with calls in a
 * fixed order. [start] registers the app and users before any token is issued. [initialize] routes
 * HTTP to the backend and starts it. [openSession] logs a user in, and [stop] tears everything
 * down in reverse. The observer fills [statuses] and [errors], which tests poll through [waitFor]
 * while the main looper is idled.
 */
package testing

import android.os.Looper
import app.auth.Deployment
import app.auth.Region
import app.modules.core.Module
import app.modules.core.ModuleObserver
import app.modules.core.ModuleStatus
import backend.StandInBackend
import configuration.SimpleChatConfiguration
import okhttp3.OkHttpClient
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sdk.client.AccessTokenProvider
import sdk.client.Callback
import sdk.client.PrivatorSDK
import sdk.client.SdkConfiguration
import sdk.client.Session
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The SDK with chat on against the stand-in backend: [start] runs the startup provider and
 * registers [users] (display name: [displayNames] or the alias); [initialize] configures the SDK
 * and starts the backend; [openSession] opens alice's session. Module statuses land in [statuses].
 */
class ChatSdkStandIn(private val appId: String = "APP_ID_PLACEHOLDER") {

    val backend = StandInBackend()
    /**
     * Thread-safe lists, so waitFor conditions can iterate them while observer callbacks append.
     */
    val statuses = CopyOnWriteArrayList<Pair<Module, ModuleStatus>>()
    val errors = CopyOnWriteArrayList<Pair<Module, Throwable>>()
    /**
     * Records only errors and status changes; ready and disconnect callbacks are ignored.
     */
    private val observer = object : ModuleObserver {
        override fun onReady(module: Module) = Unit
        override fun onError(module: Module, throwable: Throwable) { errors += module to throwable }
        override fun onDisconnected(module: Module) = Unit
        override fun onStatusChanged(module: Module, moduleStatus: ModuleStatus) { statuses += module to moduleStatus }
    }

    fun start(users: List<String> = listOf("alice"), displayNames: Map<String, String> = emptyMap()) {
        val app = RuntimeEnvironment.getApplication()
        // Acquiring the startup provider's client makes Robolectric create it and run its
        // initialisers; the client is closed straight away. The !! fails at once if that authority
        // is not registered.
        app.contentResolver.acquireContentProviderClient("${app.packageName}.androidx-startup")!!.close()
        backend.accounts.addApp(appId)
        // Display names fall back to the alias: for users alice and bob with displayNames {bob:
        // "Bob B."}, alice is shown as "alice" and bob as "Bob B.".
        users.forEach { backend.accounts.addUser(appId, it, displayName = displayNames[it] ?: it) }
    }

    fun initialize(): PrivatorSDK {
        val builder = SdkConfiguration.SdkConfigurationBuilder(appId, Deployment.Production, Region.Eu)
            .tools { it.withChat { chat -> chat.onChatInfo(SimpleChatConfiguration()) } }
        // The configuration takes the default HTTP stack when it is built.
        SdkConfiguration.defaultHttpStack = OkHttpClient.Builder()
            .addInterceptor(backend.route(builder.build().baseUrl.removePrefix("https://"))).build()
        val configuration = builder.build()
        // The backend listens on the same public URL the SDK configuration points at.
        backend.start(publicUrl = configuration.baseUrl)
        val sdk = PrivatorSDK.getInstance()
        sdk.initialize(configuration)
        // The observer is registered after initialize, so it records what the SDK reports from
        // then on.
        sdk.registerListener(observer)
        return sdk
    }

    fun openSession(userId: String = "alice"): PrivatorSDK {
        val sdk = PrivatorSDK.getInstance()
        // Each call issues a fresh token; issueToken throws IllegalArgumentException for an alias
        // that start did not register.
        val token = backend.accounts.issueToken(userId)
        sdk.openSession(Session(userId, object : AccessTokenProvider {
            // The provider answers every request with this one token, whatever userId is asked
            // for.
            override fun provideAccessToken(userId: String, callback: Callback<String>) = callback.success(token)
        }, null), null)
        return sdk
    }

    /**
     * Polls for up to 30 s. Each round idles the main looper so posted callbacks run, checks the
     * condition, then sleeps 20 ms.
     */
    fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        // The message carries the recorded statuses to show how far the SDK got.
        throw AssertionError("no $what; statuses $statuses")
    }

    /**
     * The observer is removed first, so nothing reset triggers lands in the lists; the backend
     * stops last.
     */
    fun stop() {
        PrivatorSDK.getInstance().unregisterListener(observer)
        PrivatorSDK.getInstance().reset()
        backend.stop()
    }
}
