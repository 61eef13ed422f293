/*
 * Checks what alice's call screen shows when the backend acts on her connected call: an admin
 * mute, server recording turned on and off, and bob's live pointer. connectedScreen takes bob's
 * call from alice's incoming notification to CONNECTED on both sides. It returns the switchboard's
 * room alias, which the backend's mute and recording calls address. The pointer test also
 * publishes bob's camera over LicodeChannel connections gathered in channels; tearDown disconnects
 * those before stopping the SDK.
 */
package com.privator.android_sdk.call

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import app.R
import app.callclient.SessionState
import app.flow2.PointerEventObserver
import app.pointer.LivePointerEvent
import call2.Call2
import call2.CallOptions
import call2.CallType
import call2.CustomEvent
import call2.RecordingMode
import licode.LicodeChannel
import com.calmevo.collaboration_suite_phone_ui.call.widgets.CalmevoCallInfoWidget
import com.privator.android_sdk.call.notification.CallForegroundService
import com.privator.android_sdk.call.ui.FeaturedStreamsView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.webrtc.deliverRemoteFrame
import overlay.PointerView
import sdk.client.PrivatorSDK
import testing.SdkStandIn
import testing.publishCamera

/**
 * Bob dials alice in a call that may be recorded; alice answers on her call screen, opened with the
 * intent of the incoming call notification. An admin's mute, the service's recording and bob's live
 * pointer (on his camera's stream, once featured) then show on her screen.
 */
@RunWith(RobolectricTestRunner::class)
class CallNoticesTest {

    private val sdk = SdkStandIn()
    /**
     * Filled by publishCamera so tearDown can disconnect every channel it opened.
     */
    private val channels = mutableListOf<LicodeChannel>()

    @After
    fun tearDown() {
        // Disconnecting bob's publishing channels before sdk.stop leaves no media connection open
        // when the backend shuts down.
        channels.forEach { it.requestDisconnect() }
        sdk.stop()
    }

    /** Connects bob's call to alice's call screen; returns the screen, bob's call and the room alias. */
    private fun connectedScreen(): Triple<PrivatorCallActivity, Call2, String> {
        val app = RuntimeEnvironment.getApplication()
        sdk.start()
        assertEquals("success", sdk.startVideoCall(""))
        sdk.waitFor("alice connected") { PrivatorSDK.getInstance().callModule?.callClient?.loginState?.value == SessionState.Active.Ready }
        // Recording is on demand, so the setRecording calls of the first test change it during the
        // call.
        sdk.bob.dial("bob-calls-alice", listOf("alice"), CallOptions(recording = RecordingMode.ON_DEMAND))
        sdk.waitFor("alice's incoming call notification") { shadowOf(app).peekNextStartedService() != null }
        val service = Robolectric.buildService(CallForegroundService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        val open: Intent = shadowOf(shadowOf(service).lastForegroundNotification!!.contentIntent).savedIntent
        val screen = sdk.openCallScreen(open)
        sdk.waitFor("the answer button") { screen.findViewById<View>(R.id.answer_button)!!.visibility == View.VISIBLE }
        screen.findViewById<View>(R.id.answer_button)!!.performClick()
        val bobCall = sdk.bob.calls.values.single()
        sdk.waitFor("both calls connected") {
            screen.callController?.ongoingCall?.state == Call2.CallState.CONNECTED && bobCall.state == Call2.CallState.CONNECTED
        }
        // single requires the switchboard to know exactly one room, this call's.
        return Triple(screen, bobCall, sdk.backend.switchboard.roomAliases().single())
    }

    /** The title of the snackbar shown on the call screen, if any. */
    private fun snackbarTitle(screen: PrivatorCallActivity): String? =
        (screen.findViewById<CoordinatorLayout>(R.id.call_snackbar_layout)!!.getChildAt(0) as? ViewGroup)
            ?.findViewById<TextView>(R.id.snackbar_title)?.text?.toString()

    @Test
    fun anAdminMuteAndTheServersRecordingShowTheirSnackbarsAndTheIndicator() {
        val (screen, _, room) = connectedScreen()
        val indicator = screen.findViewById<CalmevoCallInfoWidget>(R.id.call_info)!!.recordingIndicator

        sdk.waitFor("the muted snackbar") {
            // The mute is sent again on each poll, so one that arrives before the screen listens
            // is retried until the snackbar names bob.
            sdk.backend.calls.muteParticipant(room, "alice", adminAlias = "bob")
            snackbarTitle(screen) == screen.getString(R.string.call_muted_by_admin, "bob")
        }
        // Before any recording the indicator is hidden; the mute alone must not show it.
        assertEquals(View.GONE, indicator.visibility)
        sdk.backend.calls.setRecording(room, true)
        sdk.waitFor("recording shown") {
            indicator.visibility == View.VISIBLE && snackbarTitle(screen) == screen.getString(R.string.call_recording_started)
        }
        sdk.backend.calls.setRecording(room, false)
        // Turning recording off must hide the indicator and replace the snackbar with the ended
        // notice.
        sdk.waitFor("recording cleared") {
            indicator.visibility == View.GONE && snackbarTitle(screen) == screen.getString(R.string.call_recording_ended)
        }
    }

    @Test
    fun theOtherParticipantsPointerShowsOnTheStreamAndHidesAfterItsTimeout() {
        val (screen, bobCall, _) = connectedScreen()
        val pointer = { screen.findViewById<PointerView>(R.id.pointerView) }
        // A null room or a getRoomInfo that throws both count as not joined yet.
        sdk.waitFor("alice in the call's room") { runCatching { screen.streamsPresenter.room!!.getRoomInfo() }.isSuccess }
        // Bob's camera is published into the room alice joined, by its room id.
        sdk.publishCamera(channels, "bob", screen.streamsPresenter.room!!.getRoomInfo().roomId!!)
        // Exactly one featured item is expected: bob's stream.
        sdk.waitFor("bob's stream featured") { screen.findViewById<FeaturedStreamsView>(R.id.featured_streams)!!.leftRecyclerView.childCount == 1 }

        sdk.waitFor("bob's pointer shown") {
            // The featured item shows a pointer only over a stream that shows its video.
            deliverRemoteFrame(screen.streamsPresenter.featuredStreams.single().mediaStream!!)
            // The event is resent with each frame on every poll, so a pointer dropped before the
            // video showed is shown on a later round.
            bobCall.sendCustomEvent(CustomEvent(PointerEventObserver.EVENT_NAME, LivePointerEvent(0.25f, 0.5f, 640f, 480f, "bob-stream", "bob")))
            pointer()?.visibility == View.VISIBLE
        }
        assertEquals("bob", pointer()!!.displayName.toString())
        // No more events are sent after the loop, so the view must hide by its own timeout.
        sdk.waitFor("bob's pointer hidden after its timeout") { pointer()!!.visibility == View.GONE }
    }
}
