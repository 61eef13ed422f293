package app.call.ui

import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import app.R
import app.call.CallEventListener
import app.call.CallException
import app.call.viewmodel.CallViewModelFactory
import app.call.viewmodel.StreamsViewModel
import app.call2.StreamUserState
import app.call2.isLocalUser
import app.camera2.CameraCapturer
import app.config.Stream
import app.rtc.WebRtcFactories
import app.texture.TextureRendererCache
import app.video.view.ViewObserver
import app.webrtc.session.ConnectionState
import app.webrtc.session.Participant
import app.webrtc.session.RoomSession
import app.webrtc.session.RoomToken
import app.webrtc.session.RoomUser
import app.webrtc.session.SessionEvents
import app.webrtc.video.LocalVideoTrack
import call.CallInfoHolder
import call.CallModel
import call2.Call2
import call2.CallBaseException
import call2.CallEventsObserver
import capturer.VideoAudioCapturer
import com.privator.android_sdk.call.PrivatorCallActivity
import com.privator.android_sdk.call.ui.FadableConstraintLayout
import com.privator.core_av.view.VideoStreamView
import org.webrtc.MediaStream
import publication.api.Publication
import publisher.PublisherImpl
import publication.api.PublisherState
import sdk.client.PrivatorSDK
import subscriber.Subscriber
import subscriber2.SubscriberApi
import video.DefaultVideoController
import java.util.UUID

/**
 * The streams of the call screen. Once the call connects it joins the call's room (the room token
 * the call reports), publishes the local camera there and subscribes to the others' streams.
 * [StreamsViewModel] splits the room's streams into featured streams and thumbnails: the featured
 * ones fill the featured row, the thumbnails the thumbnail row, each in a [VideoStreamView] whose
 * [app.texture.ZoomController] takes the pinch zoom; the local stream shows in the small local
 * preview.
 */
internal class CallStreamsPresenter(private val activity: PrivatorCallActivity) : LifecycleEventObserver {

    var call: CallModel? = null
        private set
    var room: RoomSession? = null
        private set
    var viewModel: StreamsViewModel? = null
        private set

    /**
     * The local camera's publication in the room.
     */
    var publisher: PublisherImpl? = null
        private set

    /**
     * The local camera's capturer (front camera first).
     */
    var capturer: VideoAudioCapturer? = null
        private set

    /**
     * True while a remote stream is featured.
     */
    var featuredVisible = false
        private set

    /**
     * The remote streams featured now.
     */
    var featuredStreams: List<Stream> = emptyList()
        private set

    // The local preview (LocalPreviewListener, PreviewRevealAction, StreamsLifecycleObserver).

    /** The call screen the streams are shown on. */
    val screen: PrivatorCallActivity get() = activity

    /** Follows the small local preview's stream view: the preview is revealed on its first frame. */
    val itemListener = LocalPreviewListener(this)

    /** The local stream shown in the small preview: the view model's state of it. */
    lateinit var localStream: StreamUserState
        private set

    /** The screen's handler of the local preview's events, if one is set. */
    var callHandler: CallViewActions? = null

    /** True while the streams' layout is pinned: the local preview's first frame leaves it as it is. */
    var pinned = false

    /** True once the local stream shows in the big local stream view. */
    var active = false

    /** Runs once the local preview has its first frame, unless the big local stream shows it. */
    var onHideCallback: () -> Unit = {}

    companion object {
        /** Length of the preview's animations: Android's long animation time. */
        val animationDuration: Long by lazy { android.content.res.Resources.getSystem().getInteger(android.R.integer.config_longAnimTime).toLong() }
    }

    /**
     * The shown stream views, by stream id.
     */
    private val streamViews = HashMap<String, VideoStreamView>()
    private val streamItems = HashMap<String, FadableConstraintLayout>()

    private val moduleListener = object : CallEventListener {
        override fun onCallStarted(call: CallInfoHolder) = activity.runOnUiThread { follow() }
        override fun onCallError(call: CallInfoHolder, error: CallException) = Unit
        override fun onCallConnected(call: CallInfoHolder) = Unit
        override fun onCallEnded(call: CallInfoHolder) = Unit
    }

    private val callObserver = object : CallEventsObserver {
        override fun onCustomEvent(call: Call2, token: RoomToken) = activity.runOnUiThread { join(token) }
        override fun onCallEnded(call: Call2, reason: Call2.CallEndReason) = activity.runOnUiThread { leave() }
        override fun onRecordingStateChanged(call: Call2, recordingState: Call2.RecordingState) = Unit
        override fun onCallConnected() = Unit
        override fun onCallStatusChanged(call: Call2, state: Call2.CallState) = Unit
        override fun onCallError(call: Call2, exception: CallBaseException) = Unit
    }

    /**
     * Subscribes to each stream of the others, and publishes the local camera once the room is
     * joined.
     */
    private val roomListener = object : SessionEvents {
        override fun onPeerConnected(peerId: Stream) {
            if (peerId.isLocalUser) return
            (room?.getTrack(peerId) as? SubscriberApi)?.subscribe()
        }

        override fun onJoinedRoom(currentParticipant: Participant, roomId: String, sessionId: String) = publish()
        override fun onConnectionStateChanged(newState: ConnectionState) = Unit
        override fun onParticipantAdded(participant: Publication) = Unit
        override fun onParticipantUpdated(participant: Publication) = Unit
        override fun onTrackAdded(track: Subscriber) = Unit
        override fun onTrackUpdated(track: Subscriber) = Unit
        override fun onError(message: String) = Unit
        override fun onRoomLeft() = Unit
        override fun onPeerDisconnected(peerId: Stream) = Unit
        override fun onParticipantLeft(participant: Participant) = Unit
        override fun onReset() = Unit
        override fun onDisconnected() = Unit
        override fun onParticipantRemoved(participant: Publication) = Unit
        override fun onPeerReady(peerId: Stream) = Unit
        override fun onTrackRemoved(track: Subscriber) = Unit
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_CREATE -> {
                PrivatorSDK.getInstance().callModule?.addListener(moduleListener)
                follow()
            }
            Lifecycle.Event.ON_RESUME -> follow()
            Lifecycle.Event.ON_DESTROY -> {
                PrivatorSDK.getInstance().callModule?.removeListener(moduleListener)
                call?.ongoingCall?.removeCallEventsObserver(callObserver)
                room?.withoutListener(roomListener)
                streamViews.values.forEach { it.stopRendering() }
                // A closed screen takes its camera out of the room.
                if (activity.isFinishing) leave()
            }
            else -> Unit
        }
    }

    /**
     * Follows the SDK's current call; its room when it has joined one already.
     */
    private fun follow() {
        val model = PrivatorSDK.getInstance().callModule?.currentCall ?: return
        if (model === call) return
        call?.ongoingCall?.removeCallEventsObserver(callObserver)
        call = model
        model.ongoingCall?.addCallEventsObserver(callObserver)
        model.callState.value?.let(::attach)
    }

    private fun join(token: RoomToken) {
        val model = call ?: return
        attach(model.callState.value ?: RoomSession.getOrCreate(token).also { model.callState.value = it })
    }

    /**
     * Adds the local camera to [room] and shows the room's streams.
     */
    private fun attach(room: RoomSession) {
        if (this.room === room) return
        this.room = room
        val me = PrivatorSDK.getInstance().session?.userId ?: return
        val id = "$me-camera-${UUID.randomUUID()}"
        val stream = Stream().apply { mediaStream = MediaStream(id) }
        val track = LocalVideoTrack(id, stream.mediaStream!!, false, WebRtcFactories.peerConnectionFactory)
        val camera = VideoAudioCapturer(stream, DefaultVideoController(CameraCapturer(activity), track, stream), null)
        capturer = camera.also { it.start() }
        publisher = (room.addParticipant(RoomUser(me)) as PublisherImpl).also { it.setCapturer(camera) }
        room.withListener(roomListener)
        if (room.getConnectionState() == ConnectionState.CONNECTED) publish()
        room.getPeerIds().forEach(roomListener::onPeerConnected)

        val model = ViewModelProvider(activity, CallViewModelFactory(activity.application, room)).get(StreamsViewModel::class.java)
        viewModel = model
        model.featuredLiveData.observe(activity) { refreshStreamsView() }
        model.thumbnailLiveData.observe(activity) { refreshStreamsView() }
        model.addMyStream(StreamUserState(stream))
        showLocalPreview(stream)
    }

    private fun publish() {
        val room = room ?: return
        val info = runCatching { room.getRoomInfo() }.getOrNull() ?: return
        publisher?.takeIf { it.state == PublisherState.UN_PUBLISHED }?.publish(info)
    }

    private fun leave() {
        capturer?.destroy()
        capturer = null
        room?.withoutListener(roomListener)
        room?.takeIf { it.getConnectionState() != ConnectionState.DISPOSED }?.leave()
    }

    /**
     * Shows [stream] in the small local preview, nearly transparent until its first frame
     * ([PreviewRevealAction], [LocalPreviewListener]).
     */
    private fun showLocalPreview(stream: Stream) {
        val preview = activity.findViewById<com.privator.android_sdk.call.ui.SmallLocalPreview>(R.id.small_local_preview) ?: return
        localStream = viewModel!!.allStreams.first { it.stream === stream }
        preview.streamView.apply {
            tag = stream
            setMirror(true)
            addObserver(itemListener)
        }
        com.calmevo.collaboration_suite_utils.LifecyleBinder.bind(activity, StreamsLifecycleObserver(this, preview))
        PreviewRevealAction(preview, this).invoke()
    }

    /**
     * Lays the view model's featured streams (the local one shows in the preview instead) and
     * thumbnails out in their rows.
     */
    fun refreshStreamsView() {
        val model = viewModel ?: return
        val featured = (model.featuredPrimary.toList() + model.featuredSecondary.toList()).map { it.stream }.filter { !it.isLocalUser }
        val thumbnails = model.thumbnailStreams.toList().map { it.stream }
        val shown = (featured + thumbnails).map { it.streamId }.toSet()
        streamViews.keys.filter { it !in shown }.forEach { streamViews.remove(it)?.stopRendering(); streamItems.remove(it) }
        fill(R.id.featured_streams, featured, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        fill(R.id.thumbnails, thumbnails, LinearLayout.LayoutParams(thumbnailSize(), thumbnailSize()))
        featuredStreams = featured
        CallStateChangeAction(this).invoke(call?.ongoingCall?.state == Call2.CallState.CONNECTED)
    }

    fun updateFeaturedVisibility(visible: Boolean) {
        featuredVisible = visible
        activity.findViewById<View>(R.id.avatar)?.visibility = if (visible) View.GONE else View.VISIBLE
    }

    private fun fill(rowId: Int, streams: List<Stream>, params: LinearLayout.LayoutParams) {
        val row = activity.findViewById<ViewGroup>(rowId) ?: return
        row.removeAllViews()
        streams.map(::streamItem).forEach { view ->
            (view.parent as? ViewGroup)?.removeView(view)
            row.addView(view, LinearLayout.LayoutParams(params))
        }
    }

    /**
     * The item of [stream] in its row: the stream's view in a layout the participants' live
     * pointers are drawn over (see [app.call.controls.showPointerView]).
     */
    private fun streamItem(stream: Stream): FadableConstraintLayout = streamItems.getOrPut(stream.streamId) {
        FadableConstraintLayout(activity).apply {
            tag = stream
            id = R.id.stream_item_wrapper
            addView(streamView(stream).also { it.id = R.id.videoStreamView }, ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
    }

    /**
     * The view of [stream], rendering it; a pinch on it zooms the video.
     */
    private fun streamView(stream: Stream): VideoStreamView = streamViews.getOrPut(stream.streamId) {
        VideoStreamView(activity).apply {
            tag = stream
            val zoom = TextureRendererCache.obtain(findViewById<TextureView>(R.id.video)!!)
            setOnTouchListener(zoom)
            addObserver(object : ViewObserver {
                override fun onFirstFrameRendered() = post { zoom.setFrame(frameWidth, frameHeight) }.let { }
                override fun onFrameResolutionChanged(videoFrameWidth: Int, videoFrameHeight: Int, rotation: Int) =
                    post { zoom.setFrame(videoFrameWidth, videoFrameHeight) }.let { }
                override fun onStarted() = Unit
                override fun onPaused() = Unit
                override fun onReleased() = Unit
            })
            startRendering(stream)
        }
    }

    private fun thumbnailSize() = activity.resources.getDimensionPixelSize(R.dimen.call_thumbnail_size)
}

/**
 * True while [presenter] features a remote stream.
 */
internal fun hasFeaturedStreams(presenter: CallStreamsPresenter) = presenter.featuredStreams.isNotEmpty()
