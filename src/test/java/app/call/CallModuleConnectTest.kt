package app.call

import android.os.Looper
import app.call2.CallInfoImpl
import call.CallInfoHolder
import call.CallModel
import call.RecordingType
import call2.Call2
import call2.CallObserver
import call2.CallType
import com.calmevo.collaboration_suite_utils.ContextRetainer
import app.modules.core.Module
import app.modules.core.ModuleObserver
import app.modules.core.ModuleStatus
import backend.StandInBackend
import call2.CustomEvent
import call2.CustomEventObserver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sdk.client.AccessTokenProvider
import sdk.client.Callback
import sdk.client.Session
import testing.startWithHostConfig
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The call module connecting for the session's user with the session's access token: the module
 * observer hears CONNECTING, CONNECTED and READY; a server force disconnect then reaches the module
 * as an error.
 */
@RunWith(RobolectricTestRunner::class)
class CallModuleConnectTest {

    private val backend = StandInBackend()
    /**
     * The module gets this configuration through the lambda passed below; the backend builds it
     * for "app-1" with alice listed.
     */
    private val config = backend.startWithHostConfig("app-1", listOf("alice"))
    /**
     * A copy-on-write list, because callbacks may arrive on other threads while the test iterates
     * it.
     */
    private val seen = CopyOnWriteArrayList<String>()
    private val observer = object : ModuleObserver {
        override fun onReady(module: Module) { seen += "ready" }
        override fun onError(module: Module, throwable: Throwable) { seen += "error:${throwable.message}" }
        override fun onDisconnected(module: Module) { seen += "disconnected" }
        // Status entries are the string form of the enum, so a ready connection yields CONNECTING,
        // CONNECTED and READY, then the lower-case ready from onReady.
        override fun onStatusChanged(module: Module, status: ModuleStatus) { seen += "$status" }
    }
    private val tokens = object : AccessTokenProvider {
        // Answers at once through the callback with a token that the backend's accounts issue for
        // the requested user, so connecting never waits on a token.
        override fun provideAccessToken(userId: String, callback: Callback<String>) = callback.success(backend.accounts.issueToken(userId))
    }
    private val module = CallModuleImpl(RuntimeEnvironment.getApplication(), observer, { config }, { Session("alice", tokens, null) })

    @After
    fun tearDown() {
        // Closes the module's client before the backend it talks to stops.
        module.callClient.close()
        backend.stop()
    }

    /**
     * Polls every 20 ms for up to 30 s and idles the main looper first on each turn, so callbacks
     * posted there run; it throws an AssertionError naming what was awaited.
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
    fun connectingWithTheSessionTokenReportsReady() {
        module.connect("alice")
        waitFor("ready") { "ready" in seen }
        // The exact order is checked: the three status changes come before onReady.
        assertEquals(listOf("CONNECTING", "CONNECTED", "READY", "ready"), seen.toList())
        assertEquals(ModuleStatus.READY, module.status)
    }

    @Test
    fun aServerForceDisconnectReachesTheModuleAsAnError() {
        module.connect("alice")
        waitFor("ready") { "ready" in seen }
        // As ForceDisconnectModule listens on the call client for every module.
        module.callClient.addConfigListener(object : CustomEventObserver {
            override val eventNames = listOf("user:force_disconnect")
            override fun onCustomEvent(event: CustomEvent, onSuccess: (Any) -> Unit, onError: (String, String) -> Unit) {
                module.handleError(Throwable("You have been disconnected"))
            }
        })
        // The backend must report 1 for alice, the only user connected above.
        assertEquals(1, backend.switchboard.forceDisconnect("alice"))
        waitFor("error") { "error:You have been disconnected" in seen }
        assertEquals(ModuleStatus.FAILED, module.status)

        // Connecting again answers once the client is ready, not with the earlier failure.
        val answers = CopyOnWriteArrayList<String>()
        // Both callbacks append to answers, so a stale failure would show up beside or instead of
        // the success.
        module.connect("alice", { answers += "success" }, { answers += "failure" })
        waitFor("answer") { answers.isNotEmpty() }
        assertEquals(listOf("success"), answers.toList())
    }

    @Test
    fun aRefusedDialIsNotReportedAgainstTheCurrentCall() {
        // The call sounds player hears the refusal first and reads the app's context.
        ContextRetainer().create(RuntimeEnvironment.getApplication())
        val errors = CopyOnWriteArrayList<String>()
        module.addListener(object : CallEventListener {
            override fun onCallError(call: CallInfoHolder, error: CallException) { errors += call.callInfo.callId }
            override fun onCallStarted(call: CallInfoHolder) = Unit
            override fun onCallConnected(call: CallInfoHolder) = Unit
            override fun onCallEnded(call: CallInfoHolder) = Unit
        })
        // An outgoing call from alice to bob, registered as the module's current call; a refusal
        // routed to the wrong call would be reported against it.
        module.registerCall(CallModel(null, CallInfoImpl("running", Call2.CallDirection.OUTGOING, CallType.AUDIO_VIDEO, RecordingType.NONE, "alice", listOf("bob"))))
        // Heard after the module's own observer, which the client was built with.
        val refused = CopyOnWriteArrayList<String>()
        module.callClient.addListener(object : CallObserver {
            override fun onCallCreated(call: Call2) = Unit
            override fun onCallRequestFailed(callId: String, exception: call2.CallException) { refused += callId }
        })
        // Not connected: the client refuses the dial before any call is made.
        module.dial(listOf("carol"), CallType.AUDIO_VIDEO)
        // This listener was added after the module's own observer, so once it hears the refusal
        // the module has already handled it, and the empty error list is checked after the fact.
        waitFor("refusal") { refused.isNotEmpty() }
        assertEquals(emptyList<String>(), errors.toList())
    }
}
