package com.privator.android_sdk.call

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.bridge.CallNotifier
import app.config.Stream
import app.rtc.WebRtcFactories
import app.webrtc.session.RoomUser
import app.webrtc.video.LocalVideoTrack
import capture.Capturer
import capture.ScreenVideoCapturer
import capturer.VideoAudioCapturer
import kotlinx.coroutines.launch
import org.webrtc.MediaStream
import publisher.PublisherImpl
import screen.capture.ScreenCapturer
import screenshare.ScreenShareControl
import sdk.client.PrivatorSDK
import video.DefaultVideoController
import java.util.UUID

/**
 * Screen sharing of the call screen: the screen asks Android for the media projection; on its
 * result the share's foreground service holds the in-call notification (with its Stop action) and
 * the screen is published as a screen stream in the call's room beside the camera ([IntentCapturer]).
 * Stopping ([CapturerClear]) ends the capture and unpublishes the stream, then stops the service.
 */
internal class ScreenShareFeature(private val activity: PrivatorCallActivity) : ScreenVideoCapturer, LifecycleEventObserver {

    /** The screen's capturer and its publication while the screen is shared. */
    private var shared: Pair<Capturer, PublisherImpl>? = null

    val isSharing get() = shared != null

    private val projection = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val intent = result.data
        if (result.resultCode == Activity.RESULT_OK && intent != null) start(intent)
    }

    init {
        activity.lifecycle.addObserver(this)
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_DESTROY && isSharing) stop()
    }

    /** Stops the share, or asks Android for the media projection to start one. */
    fun toggle() = if (isSharing) stop()
        else projection.launch((activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager).createScreenCaptureIntent())

    private fun start(intent: Intent) {
        val call = activity.callController ?: return
        CallNotifier.notifyInCall(call, call.callInfo, PrivatorCallActivity.getDisplayName(activity), true, true)
        IntentCapturer(intent).invoke(this)
    }

    fun stop() {
        CapturerClear.invoke(this)
        ScreenShareControl.stopScreenShareForegroundService()
    }

    /** The camera's publication keeps [capturer] (a publication takes only its first capturer). */
    override fun setVideoCapturer(capturer: Capturer?) {
        capturer?.let { activity.streamsPresenter.publisher?.setCapturer(it, null) }
    }

    override fun defaultVideoCapturer(): Capturer? = activity.streamsPresenter.capturer

    override fun setScreenCapturer(capturer: Capturer?) {
        val room = activity.streamsPresenter.room
        shared?.let { (old, publication) ->
            publication.unpublish()
            old.destroy()
            room?.removeParticipant(publication)
        }
        shared = null
        val me = PrivatorSDK.getInstance().session?.userId ?: return
        if (capturer == null || room == null) return
        // The screen follows the capture's states (an error is reported, the end refreshes it).
        val handler = CapturerStateHandler(capturer, activity)
        activity.lifecycleScope.launch { capturer.state.collect { handler.handle(it) } }
        capturer.start()
        val publication = room.addParticipant(RoomUser(me)) as PublisherImpl
        publication.setCapturer(capturer, null)
        publication.publish(room.getRoomInfo())
        shared = capturer to publication
    }

    override fun screenCapturerFrom(intent: Intent): Capturer {
        val id = "${PrivatorSDK.getInstance().session?.userId}-screen-${UUID.randomUUID()}"
        val stream = Stream().apply { mediaStream = MediaStream(id); screenshare = true }
        val track = LocalVideoTrack(id, stream.mediaStream!!, true, WebRtcFactories.peerConnectionFactory)
        return VideoAudioCapturer(stream, DefaultVideoController(ScreenCapturer(activity, intent), track, stream), null)
    }
}
