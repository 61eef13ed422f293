/*
 * Exercises startVideoCall through the sdk fixture, which starts the SDK and a backend and is
 * stopped after each test. Each test calls startVideoCall, whose reply is "success" even when the
 * call later fails. It then follows the effects: the launched call activity, bob's client ringing,
 * the state of the call client's single call, the backend's room aliases and connected users, or
 * the log.
 */
package com.example.flutter_resident

import testing.SdkStandIn
import app.R
import app.callclient.IncomingCallObserver
import call2.Call2.CallState
import call2.IncomingCall
import com.calmevo.collaboration_suite_phone_ui.call.widgets.CalmevoCallInfoWidget
import com.privator.android_sdk.call.PrivatorCallActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import sdk.client.PrivatorSDK
import java.util.concurrent.CopyOnWriteArrayList

/**
 * `startVideoCall` from the Dart side: the SDK starts and logs alice in with her token, and the
 * call screen opens dialing bob, whose client (connected to the stand-in backend) rings.
 */
@RunWith(RobolectricTestRunner::class)
class StartVideoCallTest {

    /**
     * A new fixture per test instance; tearDown stops it after each test.
     */
    private val sdk = SdkStandIn()

    @After
    fun tearDown() = sdk.stop()

    @Test
    fun startVideoCallOpensTheCallScreenDialingTheUser() {
        val ringing = CopyOnWriteArrayList<IncomingCall>()
        // The block receives bob's client, so an incoming-call observer is attached before alice
        // dials.
        sdk.start { bob ->
            bob.addObserver(object : IncomingCallObserver {
                override fun onIncomingCall(call: IncomingCall) { ringing += call }
            })
        }
        assertEquals("success", sdk.startVideoCall("bob"))

        val app = RuntimeEnvironment.getApplication()
        // nextStartedActivity takes the intent the SDK launched, and openCallScreen creates the
        // screen from that intent.
        val launch = shadowOf(app).nextStartedActivity
        assertEquals(PrivatorCallActivity::class.java.name, launch.component?.className)
        val screen = sdk.openCallScreen(launch)
        sdk.waitFor("bob's client ringing") { ringing.isNotEmpty() }
        assertEquals("alice", ringing.single().participants.caller.userId)
        val info = screen.findViewById<CalmevoCallInfoWidget>(R.id.call_info)!!
        // The info widget's subtitle switching to the outgoing-call title marks the calling state.
        sdk.waitFor("the calling state") { info.subtitle.text == screen.getString(R.string.call_outgoing_title) }
        assertEquals("bob", info.title.text.toString())
        // One call, dialed once: the call made before login is dialed at login, not again by the screen.
        assertEquals(CallState.DIALING, PrivatorSDK.getInstance().callModule!!.callClient.calls.values.single().state)
        // One room alias on the backend's switchboard means the call was dialed once.
        assertEquals(1, sdk.backend.switchboard.roomAliases().size)
    }

    @Test
    fun aRefusedDialEndsTheCallAndClosesTheScreen() {
        sdk.start()
        // The dial to an unknown user is refused later, yet the method still replies "success".
        assertEquals("success", sdk.startVideoCall("nobody"))
        sdk.openCallScreen(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        // The screen in front (recreated when the module became ready) closes.
        sdk.waitFor("the screen closed") { PrivatorCallActivity.instance?.isFinishing == true }
        // instance is the screen in front, which must both finish and report the call as ended.
        assertTrue(PrivatorCallActivity.instance!!.hasCallEnded)
        assertEquals(CallState.FAILED, PrivatorSDK.getInstance().callModule!!.callClient.calls.values.single().state)
    }

    @Test
    fun withNoStartCallUserIdTheSessionOpensAndNoCallStarts() {
        sdk.start()
        // An empty user id opens the session without dialing.
        assertEquals("success", sdk.startVideoCall(""))
        sdk.waitFor("alice connected") { "alice" in sdk.backend.switchboard.connectedUsers() }
        // A null result means no activity was launched at all.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    @Test
    fun aRefusedTokenIsLoggedAsTheConnectionError() {
        sdk.start()
        // A token the backend never issued; the failure shows only as a log line.
        assertEquals("success", sdk.startVideoCall("", accessToken = "not-issued"))
        sdk.waitFor("the connection error logged") {
            ShadowLog.getLogs().any { it.msg.startsWith("Unable to connect PrivatorSDK with error:") && "Unknown access token" in it.msg }
        }
    }
}
