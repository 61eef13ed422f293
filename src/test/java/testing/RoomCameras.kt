/*
 * Publishes a camera stream for a user into a backend room. A signalling channel is created with a
 * backend room token, added to [channels] for later teardown, and observed. After connecting, the
 * call blocks until the room is joined. It then builds a media stream, a local video track and a
 * capturer, starts capture, and publishes with the joined room's ICE servers, type and ids.
 */
package testing

import app.camera2.CameraCapturer
import app.config.Stream
import app.options.MediaMuteOptions
import app.rtc.WebRtcFactories
import app.webrtc.session.RoomInfo
import app.webrtc.session.RoomToken
import app.webrtc.session.RoomUser
import app.webrtc.video.LocalVideoTrack
import capturer.VideoAudioCapturer
import licode.ChannelListener
import licode.LicodeChannel
import networking.models.LicodeHandshakeMessage
import networking.models.RoomProperties
import networking.models.StreamConfig
import org.robolectric.RuntimeEnvironment
import org.webrtc.MediaStream
import publisher.PublisherImpl
import video.DefaultVideoController
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * [user]'s camera published into the room [roomId] of the stand-in backend, as [user]'s app
 * does in the call (with [mute] as its mute options); the streams added to the room after
 * [user] joined are kept in [seen]; disconnecting the returned channel takes the stream away.
 */
internal fun SdkStandIn.publishCamera(channels: MutableList<LicodeChannel>, user: String, roomId: String, mute: MediaMuteOptions? = null,
                                      seen: MutableList<Stream> = mutableListOf()): LicodeChannel {
    // Hands the room properties from the listener's thread to the blocking poll below.
    val joined = LinkedBlockingQueue<RoomProperties>()
    val channel = LicodeChannel(RoomToken(backend.rooms.createToken(roomId, user))).also { channels += it }
    channel.addObserver(object : ChannelListener {
        override fun onConnected() {}
        override fun onDisconnected() {}
        override fun onReconnecting() {}
        override fun onConnectionError(reason: String?) {}
        override fun onRoomJoined(properties: RoomProperties, streams: HashMap<String, Stream>) { joined += properties }
        override fun onStreamAdded(stream: Stream) { seen += stream }
        // Removal matches by streamId, so every entry with that id leaves seen.
        override fun onStreamRemoved(streamId: String) { seen.removeAll { it.streamId == streamId } }
        override fun onReadyToStream(streamId: String, peerSocket: String) {}
        override fun onStreamSubscribed(streamId: String, peerSocket: String, label: String) {}
        override fun onStreamFailed(streamId: String?) {}
        override fun onPeerLeft(streamId: String?, socketId: String) {}
        override fun onEncodingChanged(streamId: String, config: StreamConfig, peerSocket: String?) {}
        override fun onSignalingMessage(message: LicodeHandshakeMessage) {}
    })
    channel.requestConnect()
    // Waits at most 10 s; on timeout poll returns null and the !! throws.
    val room = joined.poll(10, TimeUnit.SECONDS)!!
    // The nanoTime suffix keeps ids distinct, so one user can publish several cameras, e.g.
    // "alice-camera-123456789".
    val id = "$user-camera-${System.nanoTime()}"
    val stream = Stream().apply { mediaStream = MediaStream(id) }
    val track = LocalVideoTrack(id, stream.mediaStream!!, false, WebRtcFactories.peerConnectionFactory)
    val capturer = VideoAudioCapturer(stream, DefaultVideoController(CameraCapturer(RuntimeEnvironment.getApplication()), track, stream), null)
    capturer.start()
    // setCapturer's result is cast back to PublisherImpl to reach publish; room.type!! throws if
    // the join carried no type.
    PublisherImpl(RoomUser(user), channel).setCapturer(capturer, mute)
        .let { it as PublisherImpl }.publish(RoomInfo(room.iceServers, room.type!!, room.roomId, room.sessionId))
    return channel
}
