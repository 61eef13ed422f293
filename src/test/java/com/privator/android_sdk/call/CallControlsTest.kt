/*
 * Drives a whole incoming call through SdkStandIn and checks what alice's call screen controls do
 * to her published stream and to both calls. answeredCall logs alice in and has bob dial her. It
 * then runs the CallForegroundService from its queued start, opens the screen with the
 * notification's content intent, answers, and waits for the room. Last, it builds a camera
 * capturer, a local track and a publisher by hand and stores screen, camera and stream in the
 * lateinit fields, which the tests read only after calling it. Each test calls sdk.start before
 * answeredCall, and tearDown stops the SDK. Checks poll with sdk.waitFor because the SDK answers
 * on other threads.
 */
package com.privator.android_sdk.call

import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.view.View
import android.webkit.MimeTypeMap
import app.R
import app.camera.CameraDevice
import app.camera2.CameraCapturer
import app.capture.frame.FrameProvider
import app.callclient.SessionState
import app.config.Labeled
import app.config.Stream
import app.rtc.WebRtcFactories
import app.snapshot.model.SnapshotDemanded
import app.snapshot.model.SnapshotRequestFulfilled
import app.snapshot.model.SnapshotRequestor
import app.webrtc.session.RoomSession
import app.webrtc.video.LocalVideoTrack
import audio.device.AppGraph
import audio.monitor.MicrophoneCapturer
import call.audio.AudioDevice
import call2.Call2
import call2.CallOptions
import call2.CallType
import call2.CustomEvent
import call2.CustomEventObserver
import capturer.VideoAudioCapturer
import com.privator.android_sdk.call.notification.CallForegroundService
import kotlinx.serialization.encodeToString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowDialog
import org.webrtc.MediaStream
import publication.api.PublisherState
import publisher.PublisherImpl
import resources.IdRes
import sdk.client.PrivatorSDK
import testing.SdkStandIn
import video.DefaultVideoController
import z8.JsonConverter

/**
 * Alice answers bob's call on her call screen and publishes her camera and microphone into the
 * call's room. The controls mute her microphone, switch her camera to the back one, turn it off
 * and on, route the audio to the loudspeaker and upgrade the audio call to video; a snapshot bob
 * requests is taken from her camera and uploaded, and bob is told where it is.
 */
@RunWith(RobolectricTestRunner::class)
class CallControlsTest {

    private val sdk = SdkStandIn()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Assigned in answeredCall, together with camera and stream; reading any of the three before
     * that call throws UninitializedPropertyAccessException.
     */
    private lateinit var screen: PrivatorCallActivity
    private lateinit var camera: CameraCapturer
    private lateinit var stream: Stream

    @After
    fun tearDown() = sdk.stop()

    /**
     * The !! makes a missing control fail the test at once with a NullPointerException rather than
     * letting the click do nothing.
     */
    private fun click(id: Int) = screen.findViewById<View>(id)!!.performClick()

    /** Bob calls alice with [type]; alice answers on her screen and publishes her camera and microphone in the call's room. */
    private fun answeredCall(type: CallType): Pair<Call2, Call2> {
        // A phone's outputs: the earpiece and the loudspeaker.
        shadowOf(app.getSystemService(AudioManager::class.java)).setOutputDevices(listOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE,
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() })
        // Here the empty user id serves only to log alice in; the test waits for Ready before bob
        // dials her.
        assertEquals("success", sdk.startVideoCall(""))
        sdk.waitFor("alice connected") { PrivatorSDK.getInstance().callModule?.callClient?.loginState?.value == SessionState.Active.Ready }
        sdk.bob.dial("bob-calls-alice", listOf("alice"), CallOptions(callType = type))
        // Peeking leaves the start request queued, so nextStartedService on the next line consumes
        // that same intent.
        sdk.waitFor("alice's incoming call notification") { shadowOf(app).peekNextStartedService() != null }
        // create plus startCommand with flags 0 and start id 1 runs the service so that it posts
        // its foreground notification.
        val service = Robolectric.buildService(CallForegroundService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        // The saved intent behind the notification's content PendingIntent is the one that opens
        // alice's call screen.
        val open: Intent = shadowOf(shadowOf(service).lastForegroundNotification!!.contentIntent).savedIntent
        screen = sdk.openCallScreen(open)
        sdk.waitFor("the answer button") { screen.findViewById<View>(R.id.answer_button)!!.visibility == View.VISIBLE }
        click(R.id.answer_button)
        sdk.waitFor("the call connected") { screen.callController!!.ongoingCall!!.state == Call2.CallState.CONNECTED }
        // getRoomInfo throws until the room is joined; runCatching turns each throw into a false
        // poll result instead of a test failure.
        sdk.waitFor("the call's room joined") { screen.callController!!.callState.value?.let { runCatching { it.getRoomInfo() }.isSuccess } == true }

        // Alice's camera and microphone published into the call's room, as the screen's local stream.
        val session: RoomSession = screen.callController!!.callState.value!!
        camera = CameraCapturer(app)
        // nanoTime gives each run its own stream id, used both for the MediaStream and for the
        // local video track.
        val id = "alice-camera-${System.nanoTime()}"
        stream = Stream().apply { mediaStream = MediaStream(id) }
        val track = LocalVideoTrack(id, stream.mediaStream!!, false, WebRtcFactories.peerConnectionFactory)
        // The capturer feeds both the camera's video, through the controller and track, and the
        // microphone into the same stream whose tracks the tests check.
        val capturer = VideoAudioCapturer(stream, DefaultVideoController(camera, track, stream), MicrophoneCapturer(stream))
        capturer.start()
        // The cast throws ClassCastException if the session hands back another publisher type,
        // since publish and state are read from PublisherImpl.
        val publication = session.addParticipant(object : Labeled { override val label = "alice" }) as PublisherImpl
        // let discards whatever setCapturer returns; it only orders the capturer's setup before
        // publishing with the room's info.
        publication.setCapturer(capturer, null).let { publication.publish(session.getRoomInfo()) }
        sdk.waitFor("alice's stream published") { publication.state == PublisherState.PUBLISHED }
        sdk.waitFor("the camera capturing") { camera.state == FrameProvider.State.STARTED }
        // single throws unless bob holds exactly one call, the one he dialed above.
        return screen.callController!!.ongoingCall!! to sdk.bob.calls.values.single()
    }

    @Test
    fun controlsActOnTheCallAndItsPublishedStream() {
        sdk.start()
        // An upgradable audio call is needed for the upgrade button checked at the end.
        val (aliceCall, bobCall) = answeredCall(CallType.AUDIO_UPGRADABLE)
        val media = stream.mediaStream!!
        // Pairs audio enabled with video enabled; for example, after the mute click the expected
        // value is false to true: microphone off, camera on.
        val tracks = { media.audioTracks[0].enabled() to media.videoTracks[0].enabled() }

        click(R.id.microphone_button)
        sdk.waitFor("the microphone muted") { tracks() == (false to true) }
        click(R.id.switch_camera_button)
        sdk.waitFor("the back camera") { camera.currentDevice is CameraDevice.BackCamera }
        // The camera button toggles only the video track; the audio stays muted from the first
        // click, so the pair goes to false to false and back.
        click(R.id.camera_button)
        sdk.waitFor("the camera off") { tracks() == (false to false) }
        click(R.id.camera_button)
        sdk.waitFor("the camera on") { tracks() == (false to true) }

        click(R.id.audio_route_button)
        // The route button opens a dialog, and the speaker choice is clicked in the most recent
        // dialog.
        ShadowDialog.getLatestDialog().findViewById<View>(IdRes.route_speaker)!!.performClick()
        sdk.waitFor("the loudspeaker picked") { AppGraph.instance.outputDevice is AudioDevice.LoudspeakerDevice }

        // Checked before the click, so the button must already be shown for this call type.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.upgrade_video_button)!!.visibility)
        click(R.id.upgrade_video_button)
        sdk.waitFor("the call upgraded on both sides") { aliceCall.isVideoEnabled && bobCall.isVideoEnabled }
        sdk.waitFor("the upgrade hidden") { screen.findViewById<View>(R.id.upgrade_video_button)!!.visibility == View.GONE }
    }

    @Test
    fun snapshotRequestUploadsTheLocalFrameAndReportsIt() {
        // The snapshot is stored as a jpg; this mapping lets the MimeTypeMap resolve that
        // extension in the test.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg")
        val files = sdk.backend.files
        sdk.start()
        val (_, bobCall) = answeredCall(CallType.AUDIO_VIDEO)
        val fulfilled = mutableListOf<SnapshotRequestFulfilled>()
        bobCall.addCustomEventObserver(object : CustomEventObserver {
            override val eventNames = listOf("snapshot:request:fulfilled")
            override fun onCustomEvent(event: CustomEvent, onSuccess: (Any) -> Unit, onError: (String, String) -> Unit) {
                // The observer can run on another thread while waitFor reads the list, so both
                // sides lock it.
                synchronized(fulfilled) { fulfilled += JsonConverter.json.decodeFromString<SnapshotRequestFulfilled>(event.data.toString()) }
            }
        })
        // The request names alice's published stream and bob as the requestor; both come back in
        // the fulfilled event.
        val request = SnapshotDemanded(stream.streamId, SnapshotRequestor("bob"))
        bobCall.sendCustomEvent(CustomEvent("snapshot:request", JsonConverter.json.encodeToString(request)))

        sdk.waitFor("the frame saved") { screen.pendingMessages.isNotEmpty() || files.files.isNotEmpty() }
        sdk.waitFor("the snapshot uploaded") { files.files.isNotEmpty() }
        sdk.waitFor("the snapshot reported") { synchronized(fulfilled) { fulfilled.isNotEmpty() } }
        val stored = files.files.values.single()
        // Kotlin bytes are signed, so masking with 0xFF turns each one into 0..255 to compare with
        // the listed ints.
        assertEquals(listOf(0xFF, 0xD8), stored.bytes.take(2).map { it.toInt() and 0xFF })
        // Exactly one report, naming the requested stream and bob as requestor.
        assertEquals(listOf(request.streamId to "bob"), fulfilled.map { it.streamId to it.requestor.alias })
    }
}
