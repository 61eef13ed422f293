/*
 * Runs CallImpl end to end against StandInBackend. setUp starts the backend for alice and bob.
 * connect opens a RoomClient per user and waits until it is CONNECTED, and connectedCalls dials
 * from alice, builds bob's incoming call by hand and answers it. Events turns every callback into
 * a string the tests wait on and compare. Progress depends on the main looper, which waitFor idles
 * between checks; every client and call made is listed so tearDown can end them before stopping
 * the backend.
 */
package call2

import android.os.Looper
import app.auth.HostConfig
import app.calls.EventListener
import app.calls.RoomClient
import app.networking.models.CallOptionResponse
import app.networking.models.DialingHost
import app.socket.ConnectionState
import app.webrtc.session.RoomToken
import backend.StandInBackend
import testing.startWithHostConfig
import call.participant.BaseCallParticipant
import call.participant.BaseCallParticipants
import call2.Call2.CallState.CONNECTED
import call2.Call2.CallState.ENDED
import call2.Call2.CallState.RINGING
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A call dialed through CallImpl against the stand-in backend: alice dials bob, bob answers his
 * ringing call, both reach CONNECTED with the same room token, alice hangs up and both calls end.
 */
@RunWith(RobolectricTestRunner::class)
class CallImplTest {

    private val backend = StandInBackend()
    private val clients = mutableListOf<RoomClient>()
    private val calls = mutableListOf<CallImpl>()
    /**
     * Set in setUp; every RoomClient and CallImpl here is built from it.
     */
    private lateinit var config: HostConfig

    @Before
    fun setUp() {
        // The returned HostConfig is made for app APP with accounts alice and bob.
        config = backend.startWithHostConfig(APP, listOf("alice", "bob"))
    }

    @After
    fun tearDown() {
        // Only unfinished calls are terminated, as hung up, so calls a test already ended are not
        // ended twice.
        calls.filter { !it.isFinished() }.forEach { it.terminate(ENDED, Call2.CallEndReason.HungUp()) }
        // Clients disconnect before the backend they are connected to stops.
        clients.forEach { it.disconnect() }
        backend.stop()
    }

    /** Records the call's events, as "event:args". */
    private class Events : CallEventsObserver, CallObserver, EventListener {
        /**
         * Thread-safe, because callbacks may arrive off the test thread while waitFor reads the
         * list.
         */
        val seen = CopyOnWriteArrayList<String>()
        override fun onRecordingStateChanged(call: Call2, recordingState: Call2.RecordingState) { seen += "recording:$recordingState" }
        override fun onCallEnded(call: Call2, reason: Call2.CallEndReason) { seen += "ended:$reason" }
        /**
         * Recorded as "video", which the upgrade test waits for on both sides.
         */
        override fun onCallConnected() { seen += "video" }
        override fun onCallStatusChanged(call: Call2, state: Call2.CallState) { seen += "state:$state" }
        override fun onCallError(call: Call2, exception: CallBaseException) { seen += "error:${exception.message}" }
        /**
         * Only the token text is kept, so the two sides' entries compare equal when they share a
         * room token.
         */
        override fun onCustomEvent(call: Call2, token: RoomToken) { seen += "room:${token.token}" }
        override fun onCallCreated(call: Call2) { seen += "created" }
        override fun onCallRequestFailed(callId: String, exception: CallException) { seen += "failed:${exception.message}" }
        /**
         * Bob's incoming dial arrives here; connectedCalls matches its name against alice's
         * remoteId.
         */
        override fun onEvent(name: String, response: CallOptionResponse?, participants: BaseCallParticipants) {
            seen += "incoming:$name"
        }
    }

    /** Runs the main looper until [condition] holds, for at most thirty seconds. */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
            // idle() runs what is queued on the main looper now; the sleep then lets background
            // threads move on.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("no $what")
    }

    private fun connect(user: String, events: Events): RoomClient {
        // Each client is listed for tearDown before anything below can fail.
        val client = RoomClient(config, user, DialingHost(config.baseUrl)).also { clients += it }
        client.setObserver(events)
        // acceptTerms uses a token the backend issues for this user; the client then reaches
        // CONNECTED later, hence the wait.
        client.acceptTerms(backend.accounts.issueToken(user), emptyArray())
        waitFor("$user connected") { client.state == ConnectionState.CONNECTED }
        return client
    }

    /**
     * Alice is the first participant and bob the only other; each call gets its own equal
     * instance.
     */
    private fun participants() = BaseCallParticipants(BaseCallParticipant("alice"), listOf(BaseCallParticipant("bob")))

    /**
     * Alice dials bob through CallImpl, bob answers his ringing call and both reach CONNECTED with
     * the same room token; returns alice's call and bob's.
     */
    private fun connectedCalls(aliceEvents: Events, bobEvents: Events, options: CallOptions = CallOptions(), aliceObserver: CustomEventObserver? = null): Pair<CallImpl, CallImpl> {
        val alice = connect("alice", aliceEvents)
        val bob = connect("bob", bobEvents)

        val aliceCall = CallImpl(config, "alice", options = options, participants = participants(), dialingChannel = alice)
            .also { calls += it }
        aliceCall.addCallEventsObserver(aliceEvents)
        aliceObserver?.let(aliceCall::addCustomEventObserver)
        // dial moves the call to DIALING at once, before any server reply, as the next line
        // checks.
        aliceCall.dial(aliceEvents)
        assertEquals(Call2.CallState.DIALING, aliceCall.state)
        waitFor("created") { "created" in aliceEvents.seen }
        // remoteId is the room alias, set once the server has created the call; bob's incoming
        // event carries the same name.
        val roomAlias = aliceCall.remoteId!!
        waitFor("incoming call") { "incoming:$roomAlias" in bobEvents.seen }

        // Bob's call, as the client makes it for an incoming dial: ringing until answered.
        val bobCall = CallImpl(config, "bob", options = options, direction = Call2.CallDirection.INCOMING,
            participants = participants(), dialingChannel = bob).also { calls += it }
        bobCall.addCallEventsObserver(bobEvents)
        bobCall.remoteId = roomAlias
        bobCall.status = RINGING
        bobCall.answer()

        waitFor("both connected") { aliceCall.state == CONNECTED && bobCall.state == CONNECTED }
        waitFor("room tokens") { aliceEvents.seen.any { it.startsWith("room:") } && bobEvents.seen.any { it.startsWith("room:") } }
        // Both sides must have been given the same room token.
        assertEquals(aliceEvents.seen.first { it.startsWith("room:") }, bobEvents.seen.first { it.startsWith("room:") })
        // On the backend, both users must be connected in this room.
        assertEquals(setOf("alice", "bob"), backend.calls.connectedUsers(roomAlias))
        return aliceCall to bobCall
    }

    @Test
    fun aCallDialedThroughCallImplIsAnsweredConnectsAndEndsWhenTheCallerHangsUp() {
        val aliceEvents = Events()
        val bobEvents = Events()
        val (aliceCall, bobCall) = connectedCalls(aliceEvents, bobEvents)

        aliceCall.hangup()
        // Alice's hang-up also ends bob's call.
        waitFor("both ended") { aliceCall.state == ENDED && bobCall.state == ENDED }
        waitFor("ended reported") { aliceEvents.seen.any { it.startsWith("ended:") } }
        assertEquals("ended:${Call2.CallEndReason.HungUp()}", aliceEvents.seen.first { it.startsWith("ended:") })
        // No room is left on the switchboard once the call ends.
        assertEquals(emptyList<String>(), backend.switchboard.roomAliases())
        // Alice's state path, in order and with no repeats.
        assertEquals(listOf("state:DIALING", "state:CONNECTING", "state:CONNECTED", "state:ENDING", "state:ENDED"),
            aliceEvents.seen.filter { it.startsWith("state:") })
    }

    @Test
    fun aCallHungUpBeforeTheServerCreatedItEndsAndTheServerDropsItsRoom() {
        val aliceEvents = Events()
        val alice = connect("alice", aliceEvents)
        val aliceCall = CallImpl(config, "alice", options = CallOptions(), participants = participants(), dialingChannel = alice)
            .also { calls += it }
        aliceCall.dial(aliceEvents)
        // Hung up right after dial, before the server has answered the create.
        aliceCall.hangup()

        waitFor("ended") { aliceCall.state == ENDED }
        // The create still completes afterwards and sets remoteId; the server must then drop that
        // room.
        waitFor("created") { aliceCall.remoteId != null }
        waitFor("room dropped") { backend.switchboard.roomAliases().isEmpty() }
    }

    @Test
    fun theCalleeHangingUpEndsTheCallersCall() {
        val (aliceCall, bobCall) = connectedCalls(Events(), Events())
        bobCall.hangup()
        waitFor("both ended") { aliceCall.state == ENDED && bobCall.state == ENDED }
        assertEquals(emptyList<String>(), backend.switchboard.roomAliases())
    }

    @Test
    fun anUpgradableAudioCallIsUpgradedToVideoOnBothSides() {
        val aliceEvents = Events()
        val bobEvents = Events()
        // AUDIO_UPGRADABLE starts with video off on alice's side.
        val (aliceCall, bobCall) = connectedCalls(aliceEvents, bobEvents, CallOptions(callType = CallType.AUDIO_UPGRADABLE))
        assertEquals(false, aliceCall.isVideoEnabled)

        aliceCall.upgradeCall()
        waitFor("both upgraded") { aliceCall.isVideoEnabled && bobCall.isVideoEnabled }
        waitFor("video reported") { "video" in aliceEvents.seen && "video" in bobEvents.seen }
        // Bob's copy of alice's participant records that she upgraded.
        assertEquals(true, bobCall.participants.findParticipant("alice")!!.isUpgraded)
    }

    @Test
    fun aCustomEventSentOnTheCallReachesTheOtherSideAndItsReplyComesBack() {
        val (aliceCall, bobCall) = connectedCalls(Events(), Events())
        val received = CopyOnWriteArrayList<CustomEvent>()
        bobCall.addCustomEventObserver(object : CustomEventObserver {
            override val eventNames = listOf("thumbs_up")
            override fun onCustomEvent(event: CustomEvent, onSuccess: (Any) -> Unit, onError: (String, String) -> Unit) {
                received += event
                // The reply is a map, which reaches alice wrapped as {"data":{...}}.
                onSuccess(mapOf("seen" to "bob"))
            }
        })
        val replies = CopyOnWriteArrayList<Any?>()
        // On error only the code is recorded, so replies holds one entry either way; the check on
        // its text tells a reply from an error.
        aliceCall.sendCustomEvent(CustomEvent("thumbs_up", """{"count":2}"""), { replies += it }, { code, _ -> replies += code })

        waitFor("reply") { replies.isNotEmpty() }
        assertEquals("thumbs_up", received.single().eventName)
        // The data arrives as JSON whose text equals the string alice sent.
        assertEquals("""{"count":2}""", received.single().data.toString())
        assertEquals("""{"data":{"seen":"bob"}}""", replies.single().toString())
    }

    @Test
    fun anObserverAddedBeforeTheCallConnectsHearsTheOtherSidesEvent() {
        val received = CopyOnWriteArrayList<CustomEvent>()
        // Alice's observer is attached before she dials, inside connectedCalls, and must still
        // receive events once the call has connected.
        val (_, bobCall) = connectedCalls(Events(), Events(), aliceObserver = object : CustomEventObserver {
            override val eventNames = listOf("wave")
            override fun onCustomEvent(event: CustomEvent, onSuccess: (Any) -> Unit, onError: (String, String) -> Unit) { received += event }
        })
        // Sent without reply callbacks; only alice's observer is checked.
        bobCall.sendCustomEvent(CustomEvent("wave", "{}"))
        waitFor("alice heard bob's wave") { received.isNotEmpty() }
    }

    private companion object {
        const val APP = "app-1"
    }
}
