/*
 * Runs alice, bob and carol as three CallClient2 instances on one StandInBackend and checks
 * ringing, answering, declining, a ring delivered on late login, and joining by URL. start logs a
 * user in with an issued token and waits for Ready. dialBob builds on start: it registers an
 * observer on bob that collects incoming calls, then has alice dial. A client's calls map holds
 * each call under the request id given to dial or login. All state is polled through waitFor,
 * which idles the main looper.
 */
package app.callclient

import android.os.Looper
import backend.StandInBackend
import call2.Call2
import call2.Call2.CallState
import call2.IncomingCall
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.startWithHostConfig
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Two CallClients on the stand-in switchboard: alice dials bob, whose client rings; bob answers
 * and both calls connect, or bob declines and both calls end.
 */
@RunWith(RobolectricTestRunner::class)
class CallClientDialTest {

    private val backend = StandInBackend()
    private val config = backend.startWithHostConfig("app-1", listOf("alice", "bob", "carol"))
    private val alice = CallClient2.create(config)
    private val bob = CallClient2.create(config)
    /**
     * A thread-safe list, so the observer can append while waitFor reads it. Callers take
     * single(), which fails unless exactly one call rang.
     */
    private val ringing = CopyOnWriteArrayList<IncomingCall>()

    /**
     * Only the join test logs carol in, but tearDown closes her client in every test.
     */
    private val carol = CallClient2.create(config)

    @After
    fun tearDown() {
        alice.close()
        bob.close()
        carol.close()
        backend.stop()
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("no $what")
    }

    private fun start(client: CallClient2, user: String) {
        val token = backend.accounts.issueToken(user)
        // The Result of getAccessToken is ignored here; readiness is judged only by loginState
        // reaching Ready.
        client.getAccessToken(user) { Result.success(token) }
        waitFor("$user started") { client.loginState.value == SessionState.Active.Ready }
    }

    /** Alice dials bob and bob's client rings; returns alice's call and bob's ringing call. */
    private fun dialBob(): Pair<Call2, IncomingCall> {
        start(alice, "alice")
        start(bob, "bob")
        // The observer is attached after bob is Ready, so only rings arriving from here on are
        // collected.
        bob.addObserver(object : IncomingCallObserver {
            override fun onIncomingCall(call: IncomingCall) { ringing += call }
        })
        // "request-1" is the key under which alice.calls holds the dialed call; getValue below
        // throws if dial did not store it.
        alice.dial("request-1", listOf("bob"), null)
        waitFor("bob's call ringing") { ringing.isNotEmpty() }
        val call = alice.calls.getValue("request-1")
        assertEquals(CallState.DIALING, call.state)
        assertEquals(CallState.RINGING, ringing.single().state)
        return call to ringing.single()
    }

    @Test
    fun aDialedUserWhoAnswersConnectsBothCalls() {
        val (aliceCall, bobCall) = dialBob()
        bobCall.answer()
        waitFor("both connected") { aliceCall.state == CallState.CONNECTED && bobCall.state == CallState.CONNECTED }
        assertEquals(setOf("alice", "bob"), backend.calls.connectedUsers(aliceCall.id))
    }

    @Test
    fun anIncomingCallDeclinedEndsBothCalls() {
        val (aliceCall, bobCall) = dialBob()
        bobCall.end()
        waitFor("both ended") { aliceCall.state == CallState.ENDED && bobCall.state == CallState.ENDED }
        assertEquals(emptyList<String>(), backend.switchboard.roomAliases())
    }

    @Test
    fun aCallDialedBeforeTheCalleeConnectsRingsFromTheActiveCallsWhenHisClientStarts() {
        start(alice, "alice")
        alice.dial("request-1", listOf("bob"), null)
        val call = alice.calls.getValue("request-1")
        // The call's id starts equal to the request id. Waiting until it differs shows the dial
        // has its backend id before bob logs in, and that id is compared with bob's ring below.
        waitFor("dialed") { call.id != "request-1" }
        // The observer is attached before bob starts, so a ring delivered during his login is
        // caught.
        bob.addObserver(object : IncomingCallObserver {
            override fun onIncomingCall(call: IncomingCall) { ringing += call }
        })
        start(bob, "bob")
        waitFor("bob's call ringing") { ringing.isNotEmpty() }
        assertEquals(call.id, ringing.single().id)
        assertEquals(CallState.RINGING, ringing.single().state)
    }

    @Test
    fun aThirdUserJoinsAnAnsweredCallByItsUrl() {
        val (aliceCall, bobCall) = dialBob()
        bobCall.answer()
        waitFor("both connected") { aliceCall.state == CallState.CONNECTED && bobCall.state == CallState.CONNECTED }
        var url: String? = null
        (alice as CallClient).callService!!.listCalls({ url = it.single().joinUrl }, { throw AssertionError(it) })
        waitFor("active calls") { url != null }

        start(carol, "carol")
        // Carol joins with the URL under request id "join-1". Her call must then carry alice's
        // call id, and the backend must count three users connected.
        carol.login("join-1", url!!)
        waitFor("carol connected") { carol.calls["join-1"]?.state == CallState.CONNECTED }
        assertEquals(aliceCall.id, carol.calls.getValue("join-1").id)
        assertEquals(setOf("alice", "bob", "carol"), backend.calls.connectedUsers(aliceCall.id))
    }
}
