package testing

import android.Manifest
import android.content.Intent
import android.os.Looper
import app.auth.Deployment
import app.auth.HostConfig
import app.auth.Region
import app.callclient.CallClient2
import app.callclient.SessionState
import backend.StandInBackend
import bluetooth.SdkApplication
import com.example.flutter_resident.MainActivity
import com.privator.android_sdk.call.PrivatorCallActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import logging.PriorityLogger
import okhttp3.OkHttpClient
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import sdk.client.PrivatorSDK
import sdk.client.SdkConfiguration
import sdk.client.ToolsConfiguration

/**
 * The app against the stand-in backend, as SdkApplication configures the library (production host,
 * region Eu), with bob as a plain call client: [start] runs the startup provider as Android does at
 * app start, registers alice and bob, routes the host to the backend through
 * [SdkConfiguration.defaultHttpStack] and connects bob; [startVideoCall] is the Dart side's call.
 */
class SdkStandIn(private val appId: String = "APP_ID_PLACEHOLDER") {

    val backend = StandInBackend()
    private val host = object : HostConfig {
        override val logger: PriorityLogger? = null
        override val appId = this@SdkStandIn.appId
        override val deployment = Deployment.Production
        override val region = Region.Eu
        override val tracker: OkHttpClient by lazy {
            OkHttpClient.Builder().addInterceptor(backend.route(baseUrl.removePrefix("https://"))).build()
        }
    }
    init {
        // Alice has granted the microphone, camera and Bluetooth her call screen asks for, as a user would.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    }

    // Created after the startup initialisers ran (the client's headers read IntegrationInfo).
    val bob by lazy { CallClient2.create(host) }

    fun start(beforeBobConnects: (CallClient2) -> Unit = {}) {
        val app = RuntimeEnvironment.getApplication()
        app.contentResolver.acquireContentProviderClient("${app.packageName}.androidx-startup")!!.close()
        backend.accounts.addApp(appId)
        listOf("alice", "bob").forEach { backend.accounts.addUser(appId, it, displayName = it) }
        SdkConfiguration.defaultHttpStack = host.tracker
        backend.start(publicUrl = host.baseUrl)
        beforeBobConnects(bob)
        val bobToken = backend.accounts.issueToken("bob")
        bob.getAccessToken("bob") { Result.success(bobToken) }
        waitFor("bob connected") { bob.loginState.value == SessionState.Active.Ready }
    }

    /**
     * Sends `startVideoCall` for alice with an issued token over MainActivity's channel; returns the
     * reply. [inBackground]: MainActivity is stopped first, as when the user has left the app. [tools]:
     * the SDK is initialised as `initSdk` does but with these tools, and alice logs in as it then does.
     */
    fun startVideoCall(startCallUserId: String, accessToken: String = backend.accounts.issueToken("alice"), inBackground: Boolean = false,
                       tools: ((ToolsConfiguration.ToolsConfigurationBuilder) -> Unit)? = null): Any? {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().apply { if (inBackground) pause().stop() }.get()
        if (tools != null) {
            PrivatorSDK.getInstance().initialize(SdkConfiguration.SdkConfigurationBuilder(appId, Deployment.Production, Region.Eu).tools(tools).build())
            return SdkApplication().login(main.applicationContext, "alice", accessToken, startCallUserId)
        }
        var reply: Any? = null
        main.flutterEngine.dartExecutor.binaryMessenger.send("samples.flutter.dev/calmevo",
            MethodCall("startVideoCall", mapOf("userId" to "alice", "accessToken" to accessToken,
                "startCallUserId" to startCallUserId)), object : MethodChannel.Result {
                override fun success(result: Any?) { reply = result }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = Unit
                override fun notImplemented() = Unit
            })
        return reply
    }

    fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("no $what")
    }

    private val screens = mutableListOf<ActivityController<PrivatorCallActivity>>()

    /**
     * Opens the call screen for [intent] as Android would; [stop] destroys it, so that a screen left
     * open does not take the next test's call (it refreshes when the SDK is ready).
     */
    internal fun openCallScreen(intent: Intent): PrivatorCallActivity =
        Robolectric.buildActivity(PrivatorCallActivity::class.java, intent).setup().also { screens += it }.get()

    fun stop() {
        screens.forEach { runCatching { it.pause().stop().destroy() } }
        PrivatorSDK.getInstance().reset()
        bob.close()
        backend.stop()
    }
}
