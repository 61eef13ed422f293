package com.example.flutter_resident

import android.os.Looper
import app.R
import app.auth.Deployment
import app.auth.HostConfig
import app.auth.Region
import app.callclient.CallClient2
import app.callclient.IncomingCallObserver
import app.callclient.SessionState
import backend.StandInBackend
import call2.IncomingCall
import com.calmevo.collaboration_suite_phone_ui.call.widgets.CalmevoCallInfoWidget
import com.privator.android_sdk.call.PrivatorCallActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import logging.PriorityLogger
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sdk.client.PrivatorSDK
import sdk.client.SdkConfiguration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * `startVideoCall` from the Dart side: the SDK starts and logs alice in with her token, and the
 * call screen opens dialing bob, whose client (connected to the stand-in backend) rings.
 */
@RunWith(RobolectricTestRunner::class)
class StartVideoCallTest {

    private val appId = "APP_ID_PLACEHOLDER"
    private val backend = StandInBackend()
    private val host = object : HostConfig {
        override val logger: PriorityLogger? = null
        override val appId = this@StartVideoCallTest.appId
        override val deployment = Deployment.Production
        override val region = Region.Eu
        override val tracker: OkHttpClient by lazy {
            OkHttpClient.Builder().addInterceptor(backend.route(baseUrl.removePrefix("https://"))).build()
        }
    }
    // Created after the startup initialisers ran (the client's headers read IntegrationInfo).
    private val bob by lazy { CallClient2.create(host) }

    @After
    fun tearDown() {
        PrivatorSDK.getInstance().reset()
        bob.close()
        backend.stop()
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("no $what")
    }

    @Test
    fun startVideoCallOpensTheCallScreenDialingTheUser() {
        val app = RuntimeEnvironment.getApplication()
        app.contentResolver.acquireContentProviderClient("${app.packageName}.androidx-startup")!!.close()
        backend.accounts.addApp(appId)
        listOf("alice", "bob").forEach { backend.accounts.addUser(appId, it, displayName = it) }
        SdkConfiguration.defaultHttpStack = host.tracker
        backend.start(publicUrl = host.baseUrl)
        val ringing = CopyOnWriteArrayList<IncomingCall>()
        bob.addObserver(object : IncomingCallObserver {
            override fun onIncomingCall(call: IncomingCall) { ringing += call }
        })
        val bobToken = backend.accounts.issueToken("bob")
        bob.getAccessToken("bob") { Result.success(bobToken) }
        waitFor("bob connected") { bob.loginState.value == SessionState.Active.Ready }

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var reply: Any? = null
        main.flutterEngine.dartExecutor.binaryMessenger.send("samples.flutter.dev/calmevo",
            MethodCall("startVideoCall", mapOf("userId" to "alice", "accessToken" to backend.accounts.issueToken("alice"),
                "startCallUserId" to "bob")), object : MethodChannel.Result {
                override fun success(result: Any?) { reply = result }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = Unit
                override fun notImplemented() = Unit
            })
        assertEquals("success", reply)

        val launch = shadowOf(app).nextStartedActivity
        assertEquals(PrivatorCallActivity::class.java.name, launch.component?.className)
        val screen = Robolectric.buildActivity(PrivatorCallActivity::class.java, launch).setup().get()
        waitFor("bob's client ringing") { ringing.isNotEmpty() }
        assertEquals("alice", ringing.single().participants.caller.userId)
        val info = screen.findViewById<CalmevoCallInfoWidget>(R.id.call_info)!!
        waitFor("the calling state") { info.subtitle.text == screen.getString(R.string.call_outgoing_title) }
        assertEquals("bob", info.title.text.toString())
    }
}
