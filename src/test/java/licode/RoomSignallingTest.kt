/*
 * Drives LicodeChannel against the room server of StandInBackend under Robolectric. Member wraps
 * one channel per user and joins with a token the backend issues. It pushes each listener callback
 * as a named event onto a blocking queue, which next() drains. The tests make raw socket emits
 * with the channel's ack callbacks and read the events that follow on both members. One test
 * connects PeerConnectionAgent instances to the channels through signalling() and pumps handshake
 * messages between them by hand until the subscriber's agent reports the stream.
 */
package licode

import app.config.Stream
import app.mapping.StreamMappers
import app.webrtc.session.RoomInfo
import app.webrtc.session.RoomToken
import app.webrtc.session.RoomUser
import app.webrtc.session.RouteType
import backend.StandInBackend
import app.peerconnection.PeerConnectionAgent
import app.peerconnection.PeerConnectionAgentBase
import app.rtc.WebRtcFactories
import com.calmevo.collaboration_suite_utils.ContextRetainer
import com.calmevo.collaboration_suite_utils.DeviceInfo
import listeners.ConnectionConfig
import listeners.StreamObserver
import org.webrtc.MediaStream
import com.calmevo.collaboration_suite_utils.HostAppInfo
import com.calmevo.collaboration_suite_utils.IntegrationInfo
import kotlinx.serialization.encodeToString
import networking.models.AnswerHandshakeMessage
import networking.models.LicodeHandshakeMessage
import networking.models.OfferHandshake
import networking.models.RoomProperties
import networking.models.StreamConfig
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.webrtc.SessionDescription
import z8.json
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The room signalling channel against the stand-in backend's room server: join with a room token,
 * publish, subscribe, the offer and answer relayed between the two clients, unpublish.
 */
@RunWith(RobolectricTestRunner::class)
class RoomSignallingTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own backend.
     */
    private val backend = StandInBackend()
    /**
     * Member adds every channel it creates, so tearDown can disconnect them all.
     */
    private val channels = mutableListOf<LicodeChannel>()

    @Before
    fun setUp() {
        // The library's start-up initializers, which the socket headers read.
        val app = RuntimeEnvironment.getApplication()
        // The same four initializers run in PublishingRoom.start before its backend starts.
        listOf(ContextRetainer(), HostAppInfo(), DeviceInfo(), IntegrationInfo()).forEach { it.create(app) }
        backend.start()
    }

    @After
    fun tearDown() {
        // Channels are disconnected before the backend stops.
        channels.forEach { it.requestDisconnect() }
        backend.stop()
    }

    /** A joined channel, recording each event it gets. */
    private inner class Member(user: String, token: String = backend.rooms.createToken(ROOM, user)) : ChannelListener {
        /**
         * Each event is a (name, value) pair. The value is null for "connected", a Pair for
         * "joined" and "ready", a Stream for "added" and a StreamConfig for "update".
         */
        val events = LinkedBlockingQueue<Pair<String, Any?>>()
        /**
         * The channel is observed from construction, so the events that requestConnect triggers
         * are never missed.
         */
        val channel = LicodeChannel(RoomToken(token)).also { channels += it; it.addObserver(this) }

        /**
         * Events with other names are dropped for good. For example, next("joined") discards the
         * "connected" that comes before it, so tests must ask for events in the order they arrive.
         * Each poll waits up to 10 seconds, and a timeout throws with the awaited name.
         */
        fun next(name: String): Any? {
            while (true) {
                val event = events.poll(10, TimeUnit.SECONDS) ?: error("no $name")
                if (event.first == name) return event.second
            }
        }

        override fun onConnected() { events += "connected" to null }
        /**
         * Callbacks with empty bodies record nothing, so a test cannot wait on them.
         */
        override fun onDisconnected() {}
        override fun onReconnecting() {}
        override fun onConnectionError(reason: String?) { events += "error" to reason }
        override fun onRoomJoined(properties: RoomProperties, streams: HashMap<String, Stream>) { events += "joined" to (properties to streams) }
        override fun onStreamAdded(stream: Stream) { events += "added" to stream }
        override fun onStreamRemoved(streamId: String) { events += "removed" to streamId }
        override fun onReadyToStream(streamId: String, peerSocket: String) { events += "ready" to (streamId to peerSocket) }
        override fun onStreamSubscribed(streamId: String, peerSocket: String, label: String) {}
        override fun onStreamFailed(streamId: String?) {}
        override fun onPeerLeft(streamId: String?, socketId: String) { events += "left" to streamId }
        override fun onEncodingChanged(streamId: String, config: StreamConfig, peerSocket: String?) { events += "update" to config }
        override fun onSignalingMessage(message: LicodeHandshakeMessage) { events += "signal" to message }

        /**
         * Connects, blocks until the join reply arrives, and returns only its properties, dropping
         * the stream map.
         */
        fun join(): RoomProperties {
            channel.requestConnect()
            @Suppress("UNCHECKED_CAST")
            return (next("joined") as Pair<RoomProperties, *>).first
        }
    }

    @Test
    fun publishSubscribeRelayAndUnpublish() {
        val alice = Member("alice")
        val properties = alice.join()
        assertEquals(ROOM, properties.roomId)
        assertEquals(RouteType.RELAY, properties.type)

        // This stream has no media; only its room user matters for the publish description.
        val camera = Stream().apply { roomUser = RoomUser("alice") }
        // buildParams builds the publish description, which is encoded with json and wrapped in a
        // JSONObject for the socket.
        val description = StreamMappers.buildParams(RoomUser("alice"), camera, RoomInfo(RouteType.RELAY, ROOM, properties.sessionId), null)
        val published = LinkedBlockingQueue<String>()
        // Success puts the stream id on the queue, and failure puts a "failed: "-prefixed message.
        // Either way the poll returns, and a failure then fails the assertion that follows.
        alice.channel.socket!!.emit("publish", JSONObject(json.encodeToString(description)), JSONObject(),
            LicodeChannel.PublishAck(alice.channel, { published += it }, { published += "failed: $it" }))
        // The !! fails the test if no ack arrives within 10 seconds.
        val streamId = published.poll(10, TimeUnit.SECONDS)!!
        // The publisher also receives an "added" event for its own stream, carrying the same id.
        assertEquals(streamId, (alice.next("added") as Stream).streamId)

        // A client joining later finds the stream in the join reply, with the publisher's alias.
        val bob = Member("bob")
        val joined = bob.join()
        // The later joiner must find exactly the one published stream in its join reply.
        assertEquals(listOf(streamId), joined.streams?.map { it.streamId })
        assertEquals("alice", joined.streams?.single()?.let { StreamMappers.parseParams(it).roomUser?.userAlias })
        val subscribed = LinkedBlockingQueue<Any>()
        // Success pushes true and failure pushes the error value, so the next assertion fails with
        // the server's reason instead of timing out.
        bob.channel.socket!!.emit("subscribe", JSONObject().put("id", streamId), JSONObject(),
            LicodeChannel.SubscribeCallback(bob.channel, { subscribed += true }, { subscribed += it }))
        assertEquals(true, subscribed.poll(10, TimeUnit.SECONDS))
        // The "ready" event goes to the publisher and names the stream and the subscriber's
        // socket.
        val (readyStream, bobSocket) = alice.next("ready") as Pair<*, *>
        assertEquals(streamId, readyStream)

        // The offer goes to bob's socket, bob's answer comes back to alice, named by bob's socket.
        alice.channel.sendSignalingMessage(LicodeHandshakeMessage(streamId, SessionDescription(SessionDescription.Type.OFFER, "v=0 offer"), bobSocket as String))
        // The server relays the offer to the socket named in the message, which is bob's channel.
        val offer = bob.next("signal") as LicodeHandshakeMessage
        assertTrue(offer.msgOrMess is OfferHandshake)
        assertEquals("v=0 offer", (offer.msgOrMess as OfferHandshake).getSessionDescription().description)
        // Bob addresses his answer to the peerSocket that the relayed offer carries.
        bob.channel.sendSignalingMessage(LicodeHandshakeMessage(streamId, SessionDescription(SessionDescription.Type.ANSWER, "v=0 answer"), offer.peerSocket))
        val answer = alice.next("signal") as LicodeHandshakeMessage
        // The relayed answer names bob's socket, so the publisher can tell which subscriber
        // answered.
        assertEquals(bobSocket, answer.peerSocket)
        assertEquals(SessionDescription.Type.ANSWER, (answer.msgOrMess as AnswerHandshakeMessage).getSessionDescription().type)

        // Muting reaches the subscriber as a stream update.
        alice.channel.updateStream(camera.also { it.streamId = streamId; it.muteAudio(true) })
        // Bob is subscribed, so the encoding change reaches him as an "update" event with
        // audioMuted set.
        assertTrue((bob.next("update") as StreamConfig).audioMuted)

        // Bob's "removed" event and the backend's stream list both confirm the unpublish.
        alice.channel.socket!!.emit("unpublish", streamId, LicodeChannel.UnpublishAck())
        assertEquals(streamId, bob.next("removed"))
        assertFalse(streamId in backend.rooms.streamsOf(ROOM))
    }

    /** A connection config that sends the agent's messages through [member]'s channel. */
    private fun signalling(member: Member) = object : ConnectionConfig {
        override fun onNegotiationStarted(agent: PeerConnectionAgentBase) {}
        override fun onNegotiationEnded(agent: PeerConnectionAgentBase) {}
        // Handshake messages from the agent go out over the member's channel. Agent errors are
        // pushed as "error" events onto that member's queue.
        override fun onSignalingMessage(agent: PeerConnectionAgentBase, message: LicodeHandshakeMessage) = member.channel.sendSignalingMessage(message)
        override fun onError(agent: PeerConnectionAgentBase, reason: String) { member.events += "error" to reason }
    }

    /**
     * Only added streams are recorded; removals are ignored.
     */
    private fun streamEvents(queue: LinkedBlockingQueue<Stream>) = object : StreamObserver {
        override fun onStreamAdded(stream: Stream) { queue += stream }
        override fun onStreamRemoved(stream: Stream) {}
    }

    @Test
    fun publishedCameraReachesTheSubscriberThroughThePeerAgents() {
        val alice = Member("alice")
        val room = alice.join()
        // The RoomInfo comes from the join reply, including its ICE servers; type!! requires the
        // reply to carry a route type.
        val info = RoomInfo(room.iceServers, room.type!!, room.roomId, room.sessionId)
        val camera = Stream().apply {
            // The single video track comes from a non-screencast video source of the shared
            // factory, so exactly one track should reach bob.
            mediaStream = MediaStream("camera").apply {
                addTrack(WebRtcFactories.peerConnectionFactory.createVideoTrack("camera-video", WebRtcFactories.peerConnectionFactory.createVideoSource(false)))
            }
        }
        val published = LinkedBlockingQueue<String>()
        alice.channel.socket!!.emit("publish", JSONObject(json.encodeToString(StreamMappers.buildParams(RoomUser("alice"), camera, info, null))), JSONObject(),
            LicodeChannel.PublishAck(alice.channel, { published += it }, { published += "failed" }))
        // The id from the publish ack is written onto the stream, so the subscriber side can be
        // matched against it.
        camera.streamId = published.poll(10, TimeUnit.SECONDS)!!

        val bob = Member("bob")
        // Bob's view of the stream comes from parsing the one stream in his join reply.
        val remote = StreamMappers.parseParams(bob.join().streams!!.single())
        val received = LinkedBlockingQueue<Stream>()
        // The second argument is false only in ROUTED rooms. Streams this agent adds go to
        // received, and its handshake messages go out through bob's channel.
        val bobAgent = PeerConnectionAgent(remote, info.roomType != RouteType.ROUTED, info.iceServers, true, true, null, null, streamEvents(received), signalling(bob))
        // Subscribe callbacks are no-ops; progress shows up as the "ready" event on alice's queue.
        bob.channel.socket!!.emit("subscribe", JSONObject().put("id", remote.streamId), JSONObject(), LicodeChannel.SubscribeCallback(bob.channel, {}, {}))

        // The publisher starts one agent for the subscriber's socket and offers.
        val (_, bobSocket) = alice.next("ready") as Pair<*, *>
        // Alice's agent wraps her camera stream and signals through her channel.
        val aliceAgent = PeerConnectionAgent(camera, true, info.iceServers, false, false, null, null, streamEvents(LinkedBlockingQueue()), signalling(alice))
        // Adding the stream for bob's socket is what sets off the offer.
        aliceAgent.addStream(camera, bobSocket as String)

        // Offer to bob, bob's answer and candidates back, until bob's connection adds alice's stream.
        val deadline = System.currentTimeMillis() + 30_000
        // Each round polls each member's queue for up to 100 ms and hands "signal" events to that
        // member's agent, dropping all other events. The loop ends once bob's agent has added a
        // stream, or after 30 seconds.
        while (received.isEmpty() && System.currentTimeMillis() < deadline) {
            bob.events.poll(100, TimeUnit.MILLISECONDS)?.let { (name, value) -> if (name == "signal") bobAgent.handleHandshakeMessage(value as LicodeHandshakeMessage) }
            alice.events.poll(100, TimeUnit.MILLISECONDS)?.let { (name, value) -> if (name == "signal") aliceAgent.handleHandshakeMessage(value as LicodeHandshakeMessage) }
        }
        // After a timeout this returns null, and assertNotNull then fails.
        val stream = received.poll(1, TimeUnit.SECONDS)
        assertNotNull(stream?.mediaStream)
        // Exactly the one video track that alice added must arrive.
        assertEquals(1, stream!!.mediaStream!!.videoTracks.size)
        assertEquals(camera.streamId, stream.streamId)
        // Both agents are disposed; the channels are left to tearDown.
        listOf(aliceAgent, bobAgent).forEach { it.dispose() }
    }

    @Test
    fun forgedTokenIsRefused() {
        // The backend's token is decoded from Base64 as a JSON object. Its "signature" field is
        // replaced, and the object is re-encoded, so only the signature differs from a genuine
        // token.
        val genuine = JSONObject(String(java.util.Base64.getDecoder().decode(backend.rooms.createToken(ROOM, "mallory"))))
        val forged = genuine.put("signature", "forged").toString()
        val mallory = Member("mallory", java.util.Base64.getEncoder().encodeToString(forged.toByteArray()))
        mallory.channel.requestConnect()
        // The server refuses the connection with the reason "Invalid token".
        assertEquals("Invalid token", mallory.next("error"))
        assertNotNull(mallory.channel.state)
        // After the refusal, the room must list no users at all.
        assertTrue(backend.rooms.usersOf(ROOM).isEmpty())
    }

    private companion object {
        /**
         * The same room id is used to issue tokens and to query the backend in assertions.
         */
        const val ROOM = "room-1"
    }
}
