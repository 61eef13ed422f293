/*
 * Exercises RoomClient and CallChannel against a StandInBackend started for app-1 with alice and
 * bob. connect builds a RoomClient and registers one Recorder as both its client and event
 * listener. It then accepts terms with an issued token and waits for the session and ready events.
 * await and Recorder.next turn callback results into blocking values while idling the Robolectric
 * main looper. One test walks through create, ring, list, answer, per-call channels and hang-up;
 * the other checks the error returned for an unknown room.
 */
package app.calls

import android.os.Looper
import app.auth.HostConfig
import app.networking.models.ActiveCall
import app.networking.models.CallClientCompanyDetails
import app.networking.models.CallClientConnectedUser
import app.networking.models.CallClientUser
import app.networking.models.CallHost
import app.networking.models.CallOptionResponse
import app.networking.models.DialingHost
import app.socket.ConnectionState
import app.socket.SwitchboardConnection
import backend.StandInBackend
import testing.startWithHostConfig
import app.webrtc.session.RoomToken
import call.channel.CallChannel
import call.channel.ChatEventListener
import call.channel.MessageException
import call.participant.BaseCallParticipants
import call.participant.ParticipantStatus
import call2.Call2
import call2.CallOptions
import call2.CustomEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * RoomClient itself against the stand-in backend: two clients connect with their access tokens,
 * one dials the other, the callee answers, both join the call's own socket and the caller hangs up.
 */
@RunWith(RobolectricTestRunner::class)
class RoomClientTest {

    private val backend = StandInBackend()
    /**
     * clients and channels are kept so tearDown can disconnect them: channels first, then clients,
     * then the backend.
     */
    private val clients = mutableListOf<RoomClient>()
    private val channels = mutableListOf<CallChannel>()
    /**
     * Set in setUp, because starting the backend yields the config.
     */
    private lateinit var config: HostConfig

    @Before
    fun setUp() {
        config = backend.startWithHostConfig(APP, listOf("alice", "bob"))
    }

    @After
    fun tearDown() {
        channels.forEach { it.disconnect() }
        clients.forEach { it.disconnect() }
        backend.stop()
    }

    /** Records what the client reports, as "event:args". */
    private class Recorder : ClientListener, EventListener {
        /**
         * A blocking queue, so next can poll it with a timeout.
         */
        val events = LinkedBlockingQueue<String>()
        override fun onAuthResult(name: String, token: String, status: ParticipantStatus) { events += "status:$name:$token" }
        override fun onConnected(name: String, token: String) { events += "answered:$name:$token" }
        override fun onStatusChanged(user: CallClientUser) { events += "user:${user.userAlias}" }
        override fun onMessageReceived(name: String, text: String, reason: Call2.CallEndReason) { events += "declined:$name:$text" }
        override fun onItemsReceived(items: List<ActiveCall>) { events += "active:${items.map { it.callId }}" }
        override fun onTimeUpdated(time: Date) { events += "expiring" }
        override fun onUserRemoved(name: String, id: String) { events += "upgraded:$name:$id" }
        override fun onMessageUpdated(name: String, text: String, reason: Call2.CallEndReason) { events += "ended:$name:$text" }
        override fun onError(error: ChatException) { events += "error:${error.javaClass.simpleName}" }
        override fun onSessionChanged(connectedUser: CallClientConnectedUser, details: CallClientCompanyDetails) {
            events += "session:${connectedUser.userAlias}"
        }
        /**
         * Custom event requests are left unanswered; neither callback is invoked.
         */
        override fun request(event: CustomEvent, success: (Any?) -> Unit, onError: (type: String, message: String) -> Unit) {}
        override fun onConnected(socket: SwitchboardConnection<*, *>) { events += "ready" }
        override fun onDisconnected(socket: SwitchboardConnection<*, *>) {}
        override fun onReconnecting(socket: SwitchboardConnection<*, *>) {}
        override fun onEvent(name: String, response: CallOptionResponse?, participants: BaseCallParticipants) {
            events += "incoming:$name:${participants.caller.userId}"
        }

        /** Waits for the next event starting with [prefix], running the main looper meanwhile. */
        fun next(prefix: String): String {
            val deadline = System.currentTimeMillis() + 30_000
            while (System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                // After a 50 ms empty poll it loops, so the main looper is idled again before the
                // next poll.
                val event = events.poll(50, TimeUnit.MILLISECONDS) ?: continue
                if (event.startsWith(prefix)) return event
            }
            throw AssertionError("no $prefix")
        }
    }

    private fun connect(user: String): Pair<RoomClient, Recorder> {
        // The dialing host is built from config.baseUrl, the same URL the backend later reports as
        // the call host.
        val client = RoomClient(config, user, DialingHost(config.baseUrl)).also { clients += it }
        val recorder = Recorder()
        // The same Recorder is registered through both addObserver and setObserver, so one queue
        // holds all of the client's events.
        client.addObserver(recorder)
        client.setObserver(recorder)
        // Given an issued token and an empty terms array, the client is expected to produce the
        // session: and ready events awaited below.
        client.acceptTerms(backend.accounts.issueToken(user), emptyArray())
        // Since next skips other prefixes, this only checks that the first session event names
        // this user.
        assertEquals("session:$user", recorder.next("session:"))
        recorder.next("ready")
        assertEquals(ConnectionState.CONNECTED, client.state)
        return client to recorder
    }

    /** Runs [request] and waits, running the main looper, for the value it hands its callback. */
    private fun <T> await(request: (success: (T) -> Unit, error: (String) -> Unit) -> Unit): T {
        val reply = LinkedBlockingQueue<Result<T>>()
        request({ reply += Result.success(it) }, { reply += Result.failure(AssertionError(it)) })
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            reply.poll(50, TimeUnit.MILLISECONDS)?.let { return it.getOrThrow() }
        }
        throw AssertionError("no reply")
    }

    /** Records what a per-call channel reports, as "event:args". */
    private class ChannelRecorder : ChatEventListener {
        /**
         * A Recorder is reused here only for its queue and next; its own listener methods are not
         * registered anywhere.
         */
        val events = Recorder()
        override fun onError(error: MessageException) { events.events += "error:${error.message}" }
        override fun onMessageReceived(message: String) { events.events += "kicked:$message" }
        override fun onConnectionError(message: String) { events.events += "in:$message" }
        override fun onSocketEvent(roomToken: RoomToken, connectionId: String?) { events.events += "room:${roomToken.token}" }
        override fun onClose(reason: String) { events.events += "out:$reason" }
        override fun onStateUpdated(connected: Boolean) { events.events += "recording:$connected" }
        override fun request(event: CustomEvent, success: (Any?) -> Unit, onError: (type: String, message: String) -> Unit) {}
        override fun onConnected(socket: SwitchboardConnection<*, *>) {}
        override fun onDisconnected(socket: SwitchboardConnection<*, *>) {}
        override fun onReconnecting(socket: SwitchboardConnection<*, *>) {}
        fun next(prefix: String) = events.next(prefix)
    }

    /**
     * The channel is recorded before connect, so tearDown disconnects it even if a later step
     * throws.
     */
    private fun channel(user: String, host: CallHost): Pair<CallChannel, ChannelRecorder> {
        val channel = CallChannel(user, config, host).also { channels += it }
        val recorder = ChannelRecorder()
        channel.addObserver(recorder)
        channel.connect()
        return channel to recorder
    }

    @Test
    fun aDialedClientGetsTheCallAnswersItBothJoinTheCallAndTheCallerHangsUp() {
        val (alice, aliceEvents) = connect("alice")
        val (bob, bobEvents) = connect("bob")

        var aliceHost: CallHost? = null
        // The success callback gets the room alias, the call host, a value this test ignores, and
        // the participants. aliceHost is saved so alice can open the call's channel later.
        val roomAlias = await<String> { success, error ->
            alice.createCall(listOf("bob"), CallOptions(), { room, host, _, participants ->
                aliceHost = host
                assertEquals(config.baseUrl, host.url)
                assertEquals(listOf("bob"), participants.callees!!.map { it.userId })
                success(room)
            }, { code, message -> error("$code $message") })
        }
        assertEquals("incoming:$roomAlias:alice", bobEvents.next("incoming:"))
        // Bob's active-call list must contain exactly the room just created.
        assertEquals(listOf(roomAlias), await<List<ActiveCall>> { s, e -> bob.listCalls(s, e) }.map { it.callId })

        // loadProfile is called with the room alias and must return a host with a non-empty jwt;
        // alice is then told bob answered.
        val host = await<CallHost> { s, e -> bob.loadProfile(roomAlias, s, e) }
        assertTrue(!host.jwt.isNullOrEmpty())
        assertEquals("answered:$roomAlias:bob", aliceEvents.next("answered:"))

        // Each side opens the call's own socket with its call host: both get the same room token,
        // and each sees the other come and go.
        val aliceChannel = channel("alice", aliceHost!!)
        // The whole "room:<token>" string is kept, so the equality check below compares both
        // sides' room tokens.
        val aliceToken = aliceChannel.second.next("room:")
        val bobChannel = channel("bob", host)
        assertEquals(aliceToken, bobChannel.second.next("room:"))
        assertEquals("in:alice", bobChannel.second.next("in:"))
        assertEquals("in:bob", aliceChannel.second.next("in:"))
        assertEquals(setOf("alice", "bob"), backend.calls.connectedUsers(roomAlias))
        // Closing bob's channel must show up on alice's channel as "out:bob".
        bobChannel.first.disconnect()
        assertEquals("out:bob", aliceChannel.second.next("out:"))

        // The sendCallState success callback takes no value, so it is adapted to await's (Unit)
        // callback. Bob then sees the room ended with alice named.
        await<Unit> { s, e -> alice.sendCallState(roomAlias, Call2.CallEndReason.HungUp(), { s(Unit) }, e) }
        assertEquals("ended:$roomAlias:alice", bobEvents.next("ended:"))
        // Hanging up leaves the switchboard with no rooms.
        assertEquals(emptyList<String>(), backend.switchboard.roomAliases())
    }

    @Test
    fun answeringUpgradingOrLeavingARoomTheServerDoesNotKnowGetsItsError() {
        val (bob, _) = connect("bob")
        // runCatching keeps each failure, so all three requests run even though each one fails.
        val replies = listOf(
            runCatching { await<CallHost> { s, e -> bob.loadProfile("no-such-room", s, e) } },
            runCatching { await<String> { s, e -> bob.sendMessage("no-such-room", s, e) } },
            runCatching { await<Unit> { s, e -> bob.sendCallState("no-such-room", Call2.CallEndReason.HungUp(), { s(Unit) }, e) } },
        )
        // Every error must carry exactly the message "No such call".
        assertEquals(List(3) { "No such call" }, replies.map { it.exceptionOrNull()?.message })
    }

    private companion object {
        const val APP = "app-1"
    }
}
