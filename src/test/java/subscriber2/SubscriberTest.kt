/*
 * Tests Subscriber against the backend's room server. alice joins a room over a LicodeChannel and
 * publishes a camera stream with one video track; bob then joins and finds that stream in his room
 * properties; and a Subscriber on bob's channel subscribes to it. alice's PeerConnectionAgent then
 * offers to the peer socket that the channel reported ready, and her incoming signalling is fed
 * back into the agent until the subscriber reports the remote media. A second test checks that
 * video turned off through changeOptions can be turned on again.
 */
package subscriber2

import app.config.Stream
import app.options.MediaOptions
import app.mapping.StreamMappers
import app.peerconnection.PeerConnectionAgent
import app.peerconnection.PeerConnectionAgentBase
import app.rtc.WebRtcFactories
import app.webrtc.session.RoomInfo
import app.webrtc.session.RoomToken
import app.webrtc.session.RoomUser
import backend.StandInBackend
import com.calmevo.collaboration_suite_utils.ContextRetainer
import com.calmevo.collaboration_suite_utils.DeviceInfo
import com.calmevo.collaboration_suite_utils.HostAppInfo
import com.calmevo.collaboration_suite_utils.IntegrationInfo
import kotlinx.serialization.encodeToString
import licode.ChannelListener
import licode.LicodeChannel
import listeners.ConnectionConfig
import listeners.StreamObserver
import networking.models.LicodeHandshakeMessage
import networking.models.RoomProperties
import networking.models.StreamConfig
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.webrtc.MediaStream
import subscriber.SubscriberListener
import subscriber.SubscriberState
import z8.json
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Subscribing through [Subscriber] to a camera stream another client published into a room of the
 * stand-in backend's room server.
 */
@RunWith(RobolectricTestRunner::class)
class SubscriberTest {

    private val backend = StandInBackend()
    private val channels = mutableListOf<LicodeChannel>()

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        // These four utilities are created with the application before the backend starts and
        // before any channel is built.
        listOf(ContextRetainer(), HostAppInfo(), DeviceInfo(), IntegrationInfo()).forEach { it.create(app) }
        backend.start()
    }

    @After
    fun tearDown() {
        // Every channel joined during the test is disconnected before the backend stops.
        channels.forEach { it.requestDisconnect() }
        backend.stop()
    }

    /** A channel joined to [ROOM] as [user]; its signalling messages go to [signals]. */
    private fun join(user: String, signals: LinkedBlockingQueue<LicodeHandshakeMessage>): Pair<LicodeChannel, RoomProperties> {
        // Builds a channel with a backend token for ROOM and the user, connects it, and blocks for
        // up to 10 s for onRoomJoined. A timeout makes poll return null, and `!!` then fails the
        // test.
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
            // All channels feed the one shared ready queue; the test takes a single entry from it
            // for alice's offer.
            override fun onReadyToStream(streamId: String, peerSocket: String) { ready += peerSocket }
            override fun onStreamSubscribed(streamId: String, peerSocket: String, label: String) {}
            override fun onStreamFailed(streamId: String?) {}
            override fun onPeerLeft(streamId: String?, socketId: String) {}
            override fun onEncodingChanged(streamId: String, config: StreamConfig, peerSocket: String?) {}
            override fun onSignalingMessage(message: LicodeHandshakeMessage) { signals += message }
        })
        channel.requestConnect()
        return channel to joined.poll(10, TimeUnit.SECONDS)!!
    }

    private val ready = LinkedBlockingQueue<String>()

    @Test
    fun subscriberReceivesTheStreamPublishedByTheOtherClient() {
        val aliceSignals = LinkedBlockingQueue<LicodeHandshakeMessage>()
        val (alice, room) = join("alice", aliceSignals)
        // Requires the joined room to report a type, or `!!` throws.
        val info = RoomInfo(room.iceServers, room.type!!, room.roomId, room.sessionId)
        // One video track from a non-screencast video source; the assertion near the end expects
        // exactly this one track on the subscriber's side.
        val camera = Stream().apply {
            mediaStream = MediaStream("camera").apply {
                addTrack(WebRtcFactories.peerConnectionFactory.createVideoTrack("camera-video", WebRtcFactories.peerConnectionFactory.createVideoSource(false)))
            }
        }
        val published = LinkedBlockingQueue<String>()
        // Publishes by emitting "publish" straight on alice's socket, using parameters from
        // StreamMappers. PublishAck puts either the new stream id or "failed" on the queue, and a
        // "failed" would become the stream id and fail the later id check.
        alice.socket!!.emit("publish", JSONObject(json.encodeToString(StreamMappers.buildParams(RoomUser("alice"), camera, info, null))), JSONObject(),
            LicodeChannel.PublishAck(alice, { published += it }, { published += "failed" }))
        camera.streamId = published.poll(10, TimeUnit.SECONDS)!!

        // bob joins only after the publish has been acknowledged, so his room properties already
        // list alice's stream; single() requires it to be the only one.
        val (bob, bobRoom) = join("bob", LinkedBlockingQueue())
        val remote = StreamMappers.parseParams(bobRoom.streams!!.single())
        val states = LinkedBlockingQueue<SubscriberState>()
        val added = LinkedBlockingQueue<Stream>()
        val subscriber = Subscriber(remote, info, bob)
        subscriber.addObserver(object : SubscriberListener {
            override fun onStreamAdded(subscriber: subscriber.Subscriber) { added += subscriber.peerId }
            override fun onStateChanged(subscriber: subscriber.Subscriber, state: SubscriberState) { states += state }
            override fun onErrorReceived(subscriber: subscriber.Subscriber, error: String) {}
            override fun onVideoEnabled(subscriber: subscriber.Subscriber, enabled: Boolean) {}
            override fun onVideoMuted(subscriber: subscriber.Subscriber, muted: Boolean) {}
            override fun onAudioEnabled(subscriber: subscriber.Subscriber, enabled: Boolean) {}
            override fun onAudioMuted(subscriber: subscriber.Subscriber, muted: Boolean) {}
            override fun onQualityChanged(subscriber: subscriber.Subscriber, preferredFramerate: Int, videoResolution: Int, videoBitrate: Int) {}
        })
        subscriber.subscribe()
        // SUBSCRIBING and then SUBSCRIBED arrive from signalling alone, before any media has been
        // negotiated.
        assertEquals(SubscriberState.SUBSCRIBING, states.poll(10, TimeUnit.SECONDS))
        assertEquals(SubscriberState.SUBSCRIBED, states.poll(10, TimeUnit.SECONDS))

        // The publisher offers to the subscriber's socket; the subscriber answers through its channel.
        val aliceAgent = PeerConnectionAgent(camera, true, info.iceServers, false, false, null, null, object : StreamObserver {
            override fun onStreamAdded(stream: Stream) {}
            override fun onStreamRemoved(stream: Stream) {}
        }, object : ConnectionConfig {
            override fun onNegotiationStarted(agent: PeerConnectionAgentBase) {}
            override fun onNegotiationEnded(agent: PeerConnectionAgentBase) {}
            // alice's offer and candidates go out through her channel, and the server relays them
            // to the subscriber's socket.
            override fun onSignalingMessage(agent: PeerConnectionAgentBase, message: LicodeHandshakeMessage) = alice.sendSignalingMessage(message)
            override fun onError(agent: PeerConnectionAgentBase, reason: String) {}
        })
        // The peer socket from onReadyToStream addresses the offer to bob's subscription.
        aliceAgent.addStream(camera, ready.poll(10, TimeUnit.SECONDS)!!)
        val deadline = System.currentTimeMillis() + 30_000
        // Pumps alice's incoming signalling, such as the answer and candidates, into her agent in
        // 100 ms steps until the subscriber reports its stream or 30 s pass.
        while (added.isEmpty() && System.currentTimeMillis() < deadline) {
            aliceSignals.poll(100, TimeUnit.MILLISECONDS)?.let { aliceAgent.handleHandshakeMessage(it) }
        }

        val stream = added.poll(1, TimeUnit.SECONDS)
        assertNotNull(stream?.mediaStream)
        assertEquals(1, stream!!.mediaStream!!.videoTracks.size)
        // The subscriber's stream id must match the id alice's publish was acknowledged with.
        assertEquals(camera.streamId, subscriber.stream.streamId)
        assertTrue(subscriber.state == SubscriberState.SUBSCRIBED)

        subscriber.unsubscribe()
        // UN_SUBSRIBING is spelled as the enum declares it.
        assertEquals(SubscriberState.UN_SUBSRIBING, states.poll(10, TimeUnit.SECONDS))
        assertEquals(SubscriberState.UN_SUBSCRIBED, states.poll(10, TimeUnit.SECONDS))
        aliceAgent.dispose()
        subscriber.dispose()
    }

    @Test
    fun videoTurnedOffThroughTheOptionsCanBeTurnedOnAgain() {
        // A Subscriber with an empty Stream and no room info or channel shows that changeOptions
        // works without any connection.
        val subscriber = Subscriber(Stream(), null, null)
        subscriber.changeOptions(MediaOptions(audio = true, video = false))
        assertTrue(subscriber.changeOptions(MediaOptions(audio = true, video = true)).options.video)
    }

    private companion object {
        /**
         * Both joins use this room, so bob sees what alice publishes.
         */
        const val ROOM = "room-1"
    }
}
