/*
 * Runs PrivatorSDK through initialize, openSession, pause, resume, a switchboard force disconnect
 * and release against an in-process backend, checking getState after each step. HTTP reaches the
 * backend because defaultHttpStack gets an interceptor that routes the configuration's host there,
 * and the backend starts under that same base URL. Module events come back through a registered
 * ModuleObserver into two lists that waitFor polls.
 */
package sdk.client

import android.os.Looper
import app.auth.Deployment
import app.auth.Region
import app.call.CallScreen
import app.modules.core.Module
import app.modules.core.ModuleObserver
import app.modules.core.ModuleStatus
import backend.StandInBackend
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The SDK's own calls against the stand-in backend: initialize, openSession, pause, resume, a
 * force disconnect from the switchboard, and release.
 */
@RunWith(RobolectricTestRunner::class)
class PrivatorSdkLifecycleTest {

    private val appId = "APP_ID_PLACEHOLDER"
    private val backend = StandInBackend()
    private val sdk = PrivatorSDK.getInstance()

    @After
    fun tearDown() {
        sdk.reset()
        backend.stop()
    }

    /**
     * Polls for up to 30 s, every 20 ms, and idles the main looper each round, because Robolectric
     * runs work posted to the main thread only when the looper is idled. Without that, callbacks
     * posted there would never reach the lists. On timeout it throws an AssertionError naming the
     * missing condition.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("no $what")
    }

    @Test
    fun sdkMovesThroughItsStatesAndAForceDisconnectReachesTheCallModule() {
        val app = RuntimeEnvironment.getApplication()
        // Acquiring the startup provider's authority makes Robolectric create the androidx-startup
        // provider, which Android would create at app start. The client is then closed at once.
        app.contentResolver.acquireContentProviderClient("${app.packageName}.androidx-startup")!!.close()
        backend.accounts.addApp(appId)
        backend.accounts.addUser(appId, "alice", displayName = "alice")
        val builder = SdkConfiguration.SdkConfigurationBuilder(appId, Deployment.Production, Region.Eu)
        SdkConfiguration.defaultHttpStack = OkHttpClient.Builder()
            .addInterceptor(backend.route(builder.build().baseUrl.removePrefix("https://"))).build()
        val configuration = builder.build() // chat stays off unless configured
        backend.start(publicUrl = configuration.baseUrl)

        // Copy-on-write lists let the observer append from other threads while waitFor reads them.
        val ready = CopyOnWriteArrayList<Module>()
        val errors = CopyOnWriteArrayList<Pair<Module, Throwable>>()
        sdk.registerListener(object : ModuleObserver {
            override fun onReady(module: Module) { ready += module }
            override fun onError(module: Module, throwable: Throwable) { errors += module to throwable }
            override fun onDisconnected(module: Module) = Unit
            override fun onStatusChanged(module: Module, status: ModuleStatus) = Unit
        })

        sdk.initialize(configuration)
        assertEquals(SdkState.INITIALIZED, sdk.getState())
        // Answers synchronously with a token the backend itself issues, so the session
        // authenticates against it.
        val tokens = object : AccessTokenProvider {
            override fun provideAccessToken(userId: String, callback: Callback<String>) =
                callback.success(backend.accounts.issueToken(userId))
        }
        sdk.openSession(Session("alice", tokens, null), null)
        // The state reads RUNNING at once, but the call module becomes ready only later, hence the
        // wait.
        assertEquals(SdkState.RUNNING, sdk.getState())
        waitFor("the call module ready") { ready.any { it is CallScreen } }

        sdk.pause()
        assertEquals(SdkState.PAUSED, sdk.getState())
        // Pausing closes alice's switchboard connection, and resumeInternal opens it again.
        waitFor("alice's connection closed") { "alice" !in backend.switchboard.connectedUsers() }
        sdk.resumeInternal()
        assertEquals(SdkState.RUNNING, sdk.getState())
        waitFor("alice connected again") { "alice" in backend.switchboard.connectedUsers() }

        // A positive result is expected from forceDisconnect. Exactly one error must follow, from
        // the CallScreen module, carrying the force-disconnection string resource as its message.
        assertTrue(backend.switchboard.forceDisconnect("alice") > 0)
        waitFor("the force disconnect error") { errors.isNotEmpty() }
        val (module, error) = errors.single()
        assertTrue(module is CallScreen)
        assertEquals(app.getString(resources.ResourceStrings.force_disconnection_error), error.message)

        sdk.release()
        // Release returns the SDK to INITIALIZED rather than to an uninitialized state.
        assertEquals(SdkState.INITIALIZED, sdk.getState())
    }
}
