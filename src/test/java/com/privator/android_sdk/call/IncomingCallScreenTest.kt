package com.privator.android_sdk.call

import testing.SdkStandIn
import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import app.R
import app.callclient.SessionState
import call2.Call2
import call2.CallOptions
import call2.CallType
import com.calmevo.collaboration_suite_phone_ui.call.widgets.CalmevoCallInfoWidget
import com.privator.android_sdk.call.notification.CallForegroundService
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
import java.time.Duration

/**
 * Bob dials alice, who is logged in through the SDK: her call screen, opened with the intent of the
 * incoming call notification, shows bob ringing; answering connects both sides, hanging up ends
 * bob's call and closes the screen.
 */
@RunWith(RobolectricTestRunner::class)
class IncomingCallScreenTest {

    private val sdk = SdkStandIn()
    private val bob get() = sdk.bob

    @After
    fun tearDown() = sdk.stop()

    /** Logs alice in through the app, has bob dial her and opens her call screen from the notification. */
    private fun ringAlice(type: CallType = CallType.AUDIO_VIDEO): Pair<PrivatorCallActivity, Call2> {
        val app = RuntimeEnvironment.getApplication()
        sdk.start()
        assertEquals("success", sdk.startVideoCall(""))
        val module = { PrivatorSDK.getInstance().callModule }
        sdk.waitFor("alice connected") { module()?.callClient?.loginState?.value == SessionState.Active.Ready }

        bob.dial("bob-calls-alice", listOf("alice"), CallOptions(callType = type))
        sdk.waitFor("bob's call") { bob.calls.isNotEmpty() }
        val bobCall = bob.calls.values.single()
        sdk.waitFor("alice's incoming call notification") { shadowOf(app).peekNextStartedService() != null }
        val started = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(CallForegroundService::class.java, started).create().startCommand(0, 1).get()
        val open: Intent = shadowOf(shadowOf(service).lastForegroundNotification!!.contentIntent).savedIntent
        assertEquals(PrivatorCallActivity::class.java.name, open.component?.className)
        val screen = sdk.openCallScreen(open)
        val info = screen.findViewById<CalmevoCallInfoWidget>(R.id.call_info)!!
        sdk.waitFor("the incoming state") { info.subtitle.text == screen.getString(R.string.call_incoming_title) }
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
        sdk.waitFor("both calls connected") {
            aliceCall.state == Call2.CallState.CONNECTED && bobCall.state == Call2.CallState.CONNECTED
        }
        sdk.waitFor("the answer button hidden") { answer.visibility == View.GONE }
    }

    @Test
    fun hangUpEndsTheCallAndClosesTheScreen() {
        val (screen, bobCall) = ringAlice()

        screen.findViewById<View>(R.id.hang_up_button)!!.performClick()
        val info = screen.findViewById<CalmevoCallInfoWidget>(R.id.call_info)!!
        // Alice's screen hears of her own call's end on the observers' thread, apart from bob's.
        sdk.waitFor("bob's call ended and alice's screen told") {
            bobCall.state == Call2.CallState.ENDED && info.subtitle.text.toString() == screen.getString(R.string.call_status_ended)
        }
        assertTrue(screen.isFinishing)
    }

    /**
     * Alice has not let the app use her microphone: her screen of an audio call asks for it. Denied,
     * the screen shows the call's file transfers; granted, it hides the controls.
     */
    @Test
    fun anAudioCallAsksForTheMicrophone() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val (screen, _) = ringAlice(CallType.AUDIO_ONLY)
        val request = shadowOf(screen).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())

        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(screen.fileSharing.list!!.dialog.isShowing)

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.bottom_anchor)!!.visibility)
    }
}
