/*
 * Room fixture shared by MuteTest and PublishTest. start runs the library initializers and the
 * backend; stop disconnects every recorded channel before stopping the backend. join opens a
 * channel with a token the backend issues and blocks up to 10 seconds for the join reply.
 * publishCamera, which needs start first, joins as alice and builds one stream with a video track
 * and an optional microphone. It starts the capturer, attaches it to a PublisherImpl and
 * publishes. The publisher's state changes feed states, which nextState reads.
 */
package publisher

import app.camera.CameraDevice
import app.camera.CameraSessionManager
import app.camera.StateListener
import app.capture.frame.FrameProvider
import app.capture.frame.FrameQuality
import app.config.Labeled
import app.config.Stream
import app.rtc.WebRtcFactories
import app.webrtc.session.RoomInfo
import app.webrtc.session.RoomToken
import app.webrtc.video.LocalVideoTrack
import audio.monitor.MicrophoneCapturer
import backend.StandInBackend
import capturer.VideoAudioCapturer
import com.calmevo.collaboration_suite_utils.ContextRetainer
import com.calmevo.collaboration_suite_utils.DeviceInfo
import com.calmevo.collaboration_suite_utils.HostAppInfo
import com.calmevo.collaboration_suite_utils.IntegrationInfo
import licode.ChannelListener
import licode.LicodeChannel
import networking.models.LicodeHandshakeMessage
import networking.models.RoomProperties
import networking.models.StreamConfig
import org.robolectric.RuntimeEnvironment
import org.webrtc.MediaStream
import publication.api.Publication
import publication.api.PublicationListener
import publication.api.PublisherState
import videocapture.SnapshotListener
import video.DefaultVideoController
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Alice publishes her camera through [PublisherImpl] into a room of the stand-in backend.
 */
internal class PublishingRoom {

    val backend = StandInBackend()
    private val channels = mutableListOf<LicodeChannel>()
    /**
     * Filled by the observer that publishCamera attaches; nextState reads it.
     */
    val states = LinkedBlockingQueue<PublisherState>()
    /**
     * publisher and capturer are assigned only in publishCamera; reading either one earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var publisher: PublisherImpl
    lateinit var capturer: VideoAudioCapturer

    fun start() {
        val app = RuntimeEnvironment.getApplication()
        listOf(ContextRetainer(), HostAppInfo(), DeviceInfo(), IntegrationInfo()).forEach { it.create(app) }
        backend.start()
    }

    fun stop() {
        channels.forEach { it.requestDisconnect() }
        backend.stop()
    }

    /**
     * Only the join reply and encoding changes are acted on; updates is null for alice, whose
     * encoding changes are ignored. The !! fails if the join reply does not arrive within 10
     * seconds.
     */
    private fun join(user: String, updates: LinkedBlockingQueue<StreamConfig>? = null): Pair<LicodeChannel, RoomProperties> {
        val joined = LinkedBlockingQueue<RoomProperties>()
        val channel = LicodeChannel(RoomToken(backend.rooms.createToken(ROOM, user))).also { channels += it }
        channel.addObserver(object : ChannelListener {
            override fun onConnected() {}
            override fun onDisconnected() {}
            override fun onReconnecting() {}
            override fun onConnectionError(reason: String?) {}
            override fun onRoomJoined(properties: RoomProperties, streams: HashMap<String, Stream>) { joined += properties }
            override fun onStreamAdded(stream: Stream) {}
            override fun onStreamRemoved(streamId: String) {}
            override fun onReadyToStream(streamId: String, peerSocket: String) {}
            override fun onStreamSubscribed(streamId: String, peerSocket: String, label: String) {}
            override fun onStreamFailed(streamId: String?) {}
            override fun onPeerLeft(streamId: String?, socketId: String) {}
            override fun onEncodingChanged(streamId: String, config: StreamConfig, peerSocket: String?) { updates?.add(config) }
            override fun onSignalingMessage(message: LicodeHandshakeMessage) {}
        })
        channel.requestConnect()
        return channel to joined.poll(10, TimeUnit.SECONDS)!!
    }

    /** Bob joins the room; the stream updates the room relays to him go to the returned queue. */
    fun watchUpdates(): LinkedBlockingQueue<StreamConfig> = LinkedBlockingQueue<StreamConfig>().also { join("bob", it) }

    /**
     * Alice's camera capturer (and, with [microphone], her microphone) is started and published;
     * the publisher's states go to [states]. [camera] gives the frames (by default a stand-in one).
     */
    fun publishCamera(microphone: Boolean = false, camera: FrameProvider = Camera()): RoomInfo {
        // Alice's channel is handed to PublisherImpl below, so the publish goes through her
        // signalling.
        val (alice, room) = join("alice")
        val info = RoomInfo(room.iceServers, room.type!!, room.roomId, room.sessionId)
        // A new id each time: video sources are cached by track id for the whole JVM.
        val id = "alice-camera-${System.nanoTime()}"
        // The stream, its media stream and the local video track all share the same id.
        val stream = Stream().apply { mediaStream = MediaStream(id) }
        val track = LocalVideoTrack(id, stream.mediaStream!!, false, WebRtcFactories.peerConnectionFactory)
        // Without a microphone the stream has no audio track.
        val mic = if (microphone) MicrophoneCapturer(stream) else null
        capturer = VideoAudioCapturer(stream, DefaultVideoController(camera, track, stream), mic)
        // Capture starts before the capturer is handed to the publisher.
        capturer.start()
        publisher = PublisherImpl(object : Labeled { override val label = "alice" }, alice)
        publisher.addObserver(object : PublicationListener {
            override fun onError(publication: Publication, error: String) {}
            override fun onPublished(publication: Publication) {}
            override fun onStateChanged(publication: Publication, state: PublisherState) { states += state }
            override fun onAudioMuteChanged(publication: Publication, muted: Boolean) {}
            override fun onVideoMuteChanged(publication: Publication, muted: Boolean) {}
            override fun updateMediaState(publication: Publication, active: Boolean) {}
            override fun onScreenShareChanged(publication: Publication, screenShare: Boolean) {}
        })
        // The capturer must be set before publish so that the publisher has the stream to send.
        publisher.setCapturer(capturer, null)
        publisher.publish(info)
        return info
    }

    /** The next state the publisher reports. */
    fun nextState(): PublisherState? = states.poll(10, TimeUnit.SECONDS)

    /**
     * The device's camera as the publisher sees it: a camera frame provider with one front camera.
     * (The camera capturer itself waits in pending/.)
     */
    private class Camera : FrameProvider, CameraSessionManager {
        // A single front device with a default FrameQuality is both the device list and the
        // current device.
        private val front = CameraDevice.FrontCamera("front", listOf(FrameQuality()))
        override var quality = FrameQuality()
            private set
        // setQuality is the only way to change quality, since its setter is private.
        override fun setQuality(quality: FrameQuality) { this.quality = quality }
        override fun setCallback(callback: SnapshotListener) {}
        override val devices = mutableListOf(front)
        override var currentDevice: CameraDevice = front
        // The listener is ignored and the same object is returned; applyFormat likewise hands back
        // the requested format unchanged.
        override fun withListener(stateListener: StateListener?) = this
        override fun applyFormat(frameQuality: FrameQuality) = frameQuality
    }

    companion object {
        /**
         * PublishTest reads this id to query the backend's stream list.
         */
        const val ROOM = "room-1"
    }
}
