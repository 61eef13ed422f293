package app.call.ui

import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.call.CallEventListener
import app.call.CallException
import app.call.viewmodel.CallViewModelFactory
import app.call.viewmodel.StreamsViewModel
import app.call2.StreamUserState
import app.call2.isLocalUser
import app.camera2.CameraCapturer
import app.config.Stream
import app.pointer.PointerEvent
import app.rtc.WebRtcFactories
import app.streams.FeaturedStreamItem
import app.streams.StreamSubscriberItem
import app.streams.StreamSubscriberItem.StreamPayload
import app.user.contacts.UserDetails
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
import audio.monitor.MicrophoneCapturer
import com.privator.android_sdk.call.PrivatorCallActivity
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.adapters.ItemAdapter
import com.privator.android_sdk.call.ui.FeaturedStreamsView
import com.privator.android_sdk.call.ui.ThumbnailsRecyclerView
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
 * ones are [FeaturedStreamItem]s in the [FeaturedStreamsView] (whose stream view takes the pinch
 * zoom and shows the participants' live pointers), the thumbnails [StreamSubscriberItem]s in the
 * [ThumbnailsRecyclerView]; the local stream shows in the small local preview.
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
     * The items of the featured streams (left and right list) and of the thumbnails.
     */
    private val featuredItems = ItemAdapter<FeaturedStreamItem>()
    private val secondaryItems = ItemAdapter<FeaturedStreamItem>()
    private val thumbnailItems = ItemAdapter<StreamSubscriberItem>()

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
                // The lists drop their items, which let go of their streams.
                activity.findViewById<FeaturedStreamsView>(R.id.featured_streams)?.run {
                    leftRecyclerView.adapter = null
                    if (hasRightRecyclerView) rightRecyclerView?.adapter = null
                }
                activity.findViewById<RecyclerView>(R.id.thumbnails)?.adapter = null
                // A closed screen takes its camera out of the room.
                if (activity.isFinishing) leave() else capturer?.destroy()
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
        // A call that connected before this screen followed it is joined on the token it came with.
        model.callState.value?.let(::attach) ?: (model.ongoingCall as? call2.CallImpl)?.roomToken?.let(::join)
    }

    private fun join(token: RoomToken) {
        val model = call ?: return
        attach(model.callState.value ?: RoomSession.getOrCreate(token).also { model.callState.value = it })
    }

    /**
     * Adds the local camera and microphone to [room] and shows the room's streams.
     */
    private fun attach(room: RoomSession) {
        if (this.room === room) return
        this.room?.withoutListener(roomListener)
        capturer?.destroy()
        capturer = null
        this.room = room
        val me = PrivatorSDK.getInstance().session?.userId ?: return
        val id = "$me-camera-${UUID.randomUUID()}"
        val stream = Stream().apply { mediaStream = MediaStream(id) }
        val track = LocalVideoTrack(id, stream.mediaStream!!, false, WebRtcFactories.peerConnectionFactory)
        val camera = VideoAudioCapturer(stream, DefaultVideoController(CameraCapturer(activity), track, stream), MicrophoneCapturer(stream))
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
     * Shows the view model's featured streams (the local one shows in the preview instead) in the
     * featured lists, the right list taking the second column a tablet's four streams make, and
     * its thumbnails in the thumbnail list.
     */
    fun refreshStreamsView() {
        val model = viewModel ?: return
        val primary = model.featuredPrimary.filter { !it.stream.isLocalUser }
        val secondary = model.featuredSecondary.filter { !it.stream.isLocalUser }
        activity.findViewById<FeaturedStreamsView>(R.id.featured_streams)?.let { view ->
            show(view.leftRecyclerView, featuredItems, primary.map(::featuredItem))
            if (secondary.isNotEmpty() || view.hasRightRecyclerView) show(view.rightRecyclerView!!, secondaryItems, secondary.map(::featuredItem))
        }
        activity.findViewById<ThumbnailsRecyclerView>(R.id.thumbnails)?.let { view ->
            if (view.layoutManager == null) view.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
            show(view, thumbnailItems, model.thumbnailStreams.map { StreamSubscriberItem(subscriberOf(it.stream), it) })
        }
        featuredStreams = (primary + secondary).map { it.stream }
        CallStateChangeAction(this).invoke(call?.ongoingCall?.state == Call2.CallState.CONNECTED)
    }

    fun updateFeaturedVisibility(visible: Boolean) {
        featuredVisible = visible
        activity.findViewById<View>(R.id.avatar)?.visibility = if (visible) View.GONE else View.VISIBLE
    }

    /**
     * Shows [requester]'s live pointer on the featured stream [pointerEvent] points at (the first
     * featured stream when that one is not featured).
     */
    fun showPointer(pointerEvent: PointerEvent, requester: UserDetails) {
        val adapter = listOf(featuredItems, secondaryItems).find { it.streamPosition(pointerEvent.streamId) >= 0 } ?: featuredItems
        if (adapter.adapterItemCount == 0) return
        adapter.fastAdapter?.notifyAdapterItemChanged(adapter.streamPosition(pointerEvent.streamId).coerceAtLeast(0), StreamPayload.PointerRequestPayload(pointerEvent, requester))
    }

    /**
     * Hides the live pointer of [pointerEvent] on the featured streams.
     */
    fun hidePointer(pointerEvent: PointerEvent) = listOf(featuredItems, secondaryItems).forEach {
        it.fastAdapter?.notifyAdapterItemRangeChanged(0, it.adapterItemCount, StreamPayload.PointerPayload(pointerEvent))
    }

    // The full-screen preview (PreviewGestureHandler, LocalStreamFrameAction).

    /**
     * Shows [userStream] in the full-screen preview, the big local stream view over the streams,
     * framed as [view], the stream view it showed in: with its scale type, and [zoomState] (saved
     * from that view's zoom) restored, or unzoomed when there is none. The local user's stream is
     * mirrored, as in the small preview.
     */
    fun bindFullScreenPreview(userStream: StreamUserState, zoomState: app.texture.ZoomController.ZoomState?, view: VideoStreamView) {
        val preview = activity.findViewById<VideoStreamView>(R.id.big_local_stream) ?: return
        preview.setMirror(userStream.stream.isLocalUser)
        preview.setScaleType(view.currentScaleType)
        preview.clearRenderer()
        preview.startRendering(userStream.stream)
        preview.visibility = View.VISIBLE
        val zoom = app.texture.TextureRendererCache.obtain(preview.findViewById<android.view.TextureView>(R.id.video)!!)
        if (zoomState != null) zoom.restoreState(zoomState) else zoom.resetZoom()
    }

    private fun ItemAdapter<FeaturedStreamItem>.streamPosition(streamId: String?) =
        adapterItems.indexOfFirst { it.userStream.stream.streamId == streamId }

    /**
     * Puts [items] in [list], through [adapter]; while the same streams show, their items stay
     * bound. Taps on the items go to a [PreviewGestureHandler].
     */
    private fun <Item : StreamSubscriberItem> show(list: RecyclerView, adapter: ItemAdapter<Item>, items: List<Item>) {
        if (list.adapter == null) {
            list.itemAnimator = null
            list.adapter = FastAdapter.with<StreamSubscriberItem>(listOf(adapter)).addEventHook(PreviewGestureHandler(this))
        }
        if (adapter.adapterItems.map { it.userStream } != items.map { it.userStream }) adapter.set(items)
    }

    private fun featuredItem(userStream: StreamUserState) = FeaturedStreamItem(subscriberOf(userStream.stream), null, userStream)

    /**
     * The room's subscription to [stream], null when there is none.
     */
    private fun subscriberOf(stream: Stream): Subscriber? = room?.getTracks()?.find { it.peerId.streamId == stream.streamId }
}

/**
 * True while [presenter] features a remote stream.
 */
internal fun hasFeaturedStreams(presenter: CallStreamsPresenter) = presenter.featuredStreams.isNotEmpty()
