package com.privator.android_sdk.call

import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.view.View
import app.R
import app.camera.CameraDevice
import app.camera2.CameraCapturer
import app.capture.frame.FrameProvider
import app.config.Labeled
import app.config.Stream
import app.rtc.WebRtcFactories
import app.webrtc.session.RoomSession
import app.webrtc.video.LocalVideoTrack
import audio.device.AppGraph
import call.audio.AudioDevice
import call2.Call2
import call2.CallOptions
import call2.CallType
import capturer.VideoAudioCapturer
import com.privator.android_sdk.call.notification.CallForegroundService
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
import publisher.PublishingRoom
import resources.IdRes
import testing.SdkStandIn
import video.DefaultVideoController

/**
 * Alice answers bob's upgradable audio call on her call screen and publishes her camera and
 * microphone into the call's room; the controls mute her microphone, turn her camera off and on,
 * switch it to the back one, route the audio to the earpiece and upgrade the call to video.
 */
@RunWith(RobolectricTestRunner::class)
class CallControlsTest {

    private val sdk = SdkStandIn()

    @After
    fun tearDown() = sdk.stop()

    @Test
    fun controlsActOnTheCallAndItsPublishedStream() {
        val app = RuntimeEnvironment.getApplication()
        // A phone's outputs: the earpiece and the loudspeaker.
        shadowOf(app.getSystemService(AudioManager::class.java)).setOutputDevices(listOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE,
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() })
        sdk.start()
        assertEquals("success", sdk.startVideoCall(""))
        sdk.waitFor("alice connected") { "alice" in sdk.backend.switchboard.connectedUsers() }
        sdk.bob.dial("bob-calls-alice", listOf("alice"), CallOptions(callType = CallType.AUDIO_UPGRADABLE))
        sdk.waitFor("alice's incoming call notification") { shadowOf(app).peekNextStartedService() != null }
        val service = Robolectric.buildService(CallForegroundService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        val open: Intent = shadowOf(shadowOf(service).lastForegroundNotification!!.contentIntent).savedIntent
        val screen = Robolectric.buildActivity(PrivatorCallActivity::class.java, open).setup().get()
        val click = { id: Int -> screen.findViewById<View>(id)!!.performClick() }
        sdk.waitFor("the answer button") { screen.findViewById<View>(R.id.answer_button)!!.visibility == View.VISIBLE }
        click(R.id.answer_button)
        val aliceCall = screen.callController!!.ongoingCall!!
        val bobCall = sdk.bob.calls.values.single()
        sdk.waitFor("the call's room joined") { screen.callController!!.callState.value?.let { runCatching { it.getRoomInfo() }.isSuccess } == true }

        // Alice's camera and microphone published into the call's room, as the screen's local stream.
        val session: RoomSession = screen.callController!!.callState.value!!
        val camera = CameraCapturer(app)
        val id = "alice-camera-${System.nanoTime()}"
        val stream = Stream().apply { mediaStream = MediaStream(id) }
        val track = LocalVideoTrack(id, stream.mediaStream!!, false, WebRtcFactories.peerConnectionFactory)
        val capturer = VideoAudioCapturer(stream, DefaultVideoController(camera, track, stream), PublishingRoom.Microphone(stream))
        capturer.start()
        val publication = session.addParticipant(object : Labeled { override val label = "alice" }) as PublisherImpl
        publication.setCapturer(capturer, null).let { publication.publish(session.getRoomInfo()) }
        sdk.waitFor("alice's stream published") { publication.state == PublisherState.PUBLISHED }
        val media = stream.mediaStream!!
        val tracks = { media.audioTracks[0].enabled() to media.videoTracks[0].enabled() }

        click(R.id.microphone_button)
        sdk.waitFor("the microphone muted") { tracks() == (false to true) }
        sdk.waitFor("the camera capturing") { camera.state == FrameProvider.State.STARTED }
        click(R.id.switch_camera_button)
        sdk.waitFor("the back camera") { camera.currentDevice is CameraDevice.BackCamera }

        click(R.id.camera_button)
        sdk.waitFor("the camera off") { tracks() == (false to false) }
        click(R.id.camera_button)
        sdk.waitFor("the camera on") { tracks() == (false to true) }
        click(R.id.audio_route_button)
        ShadowDialog.getLatestDialog().findViewById<View>(IdRes.route_speaker)!!.performClick()
        sdk.waitFor("the loudspeaker picked") { AppGraph.instance.outputDevice is AudioDevice.LoudspeakerDevice }

        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.upgrade_video_button)!!.visibility)
        click(R.id.upgrade_video_button)
        sdk.waitFor("the call upgraded on both sides") { aliceCall.isVideoEnabled && bobCall.isVideoEnabled }
        sdk.waitFor("the upgrade hidden") { screen.findViewById<View>(R.id.upgrade_video_button)!!.visibility == View.GONE }
        assertEquals(Call2.CallState.CONNECTED, bobCall.state)
    }
}
