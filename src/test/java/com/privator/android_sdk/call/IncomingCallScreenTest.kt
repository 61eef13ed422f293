package com.privator.android_sdk.call

import android.content.Intent
import android.os.Looper
import android.view.View
import app.R
import app.auth.Deployment
import app.auth.HostConfig
import app.auth.Region
import app.callclient.CallClient2
import app.callclient.SessionState
import backend.StandInBackend
import call2.Call2
import call2.CallOptions
import call2.CallType
import com.calmevo.collaboration_suite_phone_ui.call.widgets.CalmevoCallInfoWidget
import com.example.flutter_resident.MainActivity
import com.privator.android_sdk.call.notification.CallForegroundService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import logging.PriorityLogger
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sdk.client.PrivatorSDK
import sdk.client.SdkConfiguration

/**
 * Bob dials alice, who is logged in through the SDK: her call screen, opened with the intent of the
 * incoming call notification, shows bob ringing; answering connects both sides, hanging up ends
 * bob's call and closes the screen.
 */
@RunWith(RobolectricTestRunner::class)
class IncomingCallScreenTest {

    private val appId = "APP_ID_PLACEHOLDER"
    private val backend = StandInBackend()
    private val host = object : HostConfig {
        override val logger: PriorityLogger? = null
        override val appId = this@IncomingCallScreenTest.appId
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

    /** Logs alice in through the app, has bob dial her and opens her call screen from the notification. */
    private fun ringAlice(): Pair<PrivatorCallActivity, Call2> {
        val app = RuntimeEnvironment.getApplication()
        app.contentResolver.acquireContentProviderClient("${app.packageName}.androidx-startup")!!.close()
        backend.accounts.addApp(appId)
        listOf("alice", "bob").forEach { backend.accounts.addUser(appId, it, displayName = it) }
        SdkConfiguration.defaultHttpStack = host.tracker
        backend.start(publicUrl = host.baseUrl)
        val bobToken = backend.accounts.issueToken("bob")
        bob.getAccessToken("bob") { Result.success(bobToken) }
        waitFor("bob connected") { bob.loginState.value == SessionState.Active.Ready }

        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var reply: Any? = null
        main.flutterEngine.dartExecutor.binaryMessenger.send("samples.flutter.dev/calmevo",
            MethodCall("startVideoCall", mapOf("userId" to "alice", "accessToken" to backend.accounts.issueToken("alice"),
                "startCallUserId" to "")), object : MethodChannel.Result {
                override fun success(result: Any?) { reply = result }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = Unit
                override fun notImplemented() = Unit
            })
        assertEquals("success", reply)
        val module = { PrivatorSDK.getInstance().callModule }
        waitFor("alice connected") { module()?.callClient?.loginState?.value == SessionState.Active.Ready }

        bob.dial("bob-calls-alice", listOf("alice"), CallOptions(callType = CallType.AUDIO_VIDEO))
        waitFor("bob's call") { bob.calls.isNotEmpty() }
        val bobCall = bob.calls.values.single()
        waitFor("alice's incoming call notification") { shadowOf(app).peekNextStartedService() != null }
        val started = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(CallForegroundService::class.java, started).create().startCommand(0, 1).get()
        val open: Intent = shadowOf(shadowOf(service).lastForegroundNotification!!.contentIntent).savedIntent
        assertEquals(PrivatorCallActivity::class.java.name, open.component?.className)
        val screen = Robolectric.buildActivity(PrivatorCallActivity::class.java, open).setup().get()
        val info = screen.findViewById<CalmevoCallInfoWidget>(R.id.call_info)!!
        waitFor("the incoming state") { info.subtitle.text == screen.getString(R.string.call_incoming_title) }
        assertEquals("bob", info.title.text.toString())
        return screen to bobCall
    }

    @Test
    fun incomingCallShowsTheCallerAndAnswerConnects() {
        val (screen, bobCall) = ringAlice()
        val answer = screen.findViewById<View>(R.id.answer_button)!!
        assertEquals(View.VISIBLE, answer.visibility)

        answer.performClick()
        val aliceCall = screen.callController!!.ongoingCall!!
        waitFor("both calls connected") {
            aliceCall.state == Call2.CallState.CONNECTED && bobCall.state == Call2.CallState.CONNECTED
        }
        waitFor("the answer button hidden") { answer.visibility == View.GONE }
    }

    @Test
    fun hangUpEndsTheCallAndClosesTheScreen() {
        val (screen, bobCall) = ringAlice()

        screen.findViewById<View>(R.id.hang_up_button)!!.performClick()
        waitFor("bob's call ended") { bobCall.state == Call2.CallState.ENDED }
        assertTrue(screen.isFinishing)
        val info = screen.findViewById<CalmevoCallInfoWidget>(R.id.call_info)!!
        assertEquals(screen.getString(R.string.call_status_ended), info.subtitle.text.toString())
    }
}
