/*
 * Each test starts SdkStandIn and gets a call ringing or dialing. It then waits until the app has
 * queued a start of CallForegroundService, builds that service from the queued intent with
 * Robolectric, and checks the notification it shows or takes away. ringAlice is the incoming-call
 * setup that two tests share; the dialing test walks the outgoing path inline. PrivatorSDK is read
 * through its singleton, and sdk.stop runs after every test through the @After hook.
 */
package app.notification

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import app.callclient.SessionState
import call2.Call2
import call2.CallOptions
import call2.CallType
import call2.IncomingCall
import com.privator.android_sdk.call.PrivatorCallActivity
import com.privator.android_sdk.call.notification.CallForegroundService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sdk.client.PrivatorSDK
import testing.SdkStandIn

/**
 * Alice's call notification, shown by the SDK for bob's call, goes away when bob ends the call;
 * once she answers, the ongoing-call notification returns to the call screen. Dialing bob, she has
 * the ongoing-call notification titled with his name.
 */
@RunWith(RobolectricTestRunner::class)
class CallNotificationEndTest {

    /**
     * JUnit 4 makes a new instance of the class for each test method, so each test gets its own
     * SdkStandIn.
     */
    private val sdk = SdkStandIn()

    /**
     * Runs after every test, whether or not its assertions passed.
     */
    @After
    fun tearDown() = sdk.stop()

    /**
     * Robolectric's application; its shadow keeps started services and activities in queues that
     * the tests read.
     */
    private val app = RuntimeEnvironment.getApplication()

    /** Logs alice in, has bob dial her and runs the call service her call notification starts. */
    private fun ringAlice(): CallForegroundService {
        sdk.start()
        assertEquals("success", sdk.startVideoCall(""))
        // Bob dials only once alice's session reports Ready, so his dial has a logged-in callee.
        sdk.waitFor("alice connected") { PrivatorSDK.getInstance().callModule?.callClient?.loginState?.value == SessionState.Active.Ready }
        sdk.bob.dial("bob-calls-alice", listOf("alice"), CallOptions(callType = CallType.AUDIO_VIDEO))
        // peekNextStartedService leaves the intent queued, so nextStartedService below still finds
        // it.
        sdk.waitFor("alice's call notification") { shadowOf(app).peekNextStartedService() != null }
        // Robolectric does not run started services by itself: the service is built from the
        // queued intent, then onCreate and onStartCommand (flags 0, startId 1) run as the system
        // would call them.
        return Robolectric.buildService(CallForegroundService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
    }

    @Test
    fun theCallNotificationIsClearedWhenTheCallEnds() {
        val service = ringAlice()
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Before the hang-up, alice's call notification is the only one posted.
        assertEquals(1, shadowOf(manager).allNotifications.size)

        // single() fails the test if bob's side holds no call or more than one.
        sdk.bob.calls.values.single().hangup()

        sdk.waitFor("the notification cleared") { shadowOf(manager).allNotifications.isEmpty() }
        // foregroundState is read on the class, not on the service instance.
        assertTrue(!CallForegroundService.foregroundState.value)
        // The service must also ask to be stopped: the next stopped-service intent names the class
        // of the service built above.
        assertEquals(service.javaClass.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun whileDialingTheCallerHasTheOngoingNotificationTitledWithTheCallee() {
        sdk.start()
        assertEquals("success", sdk.startVideoCall("bob"))
        sdk.openCallScreen(shadowOf(app).nextStartedActivity)
        sdk.waitFor("alice's call notification") { shadowOf(app).peekNextStartedService() != null }
        val service = Robolectric.buildService(CallForegroundService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification!!
        // An outgoing call's notification has the callee as its title, no action buttons and no
        // full-screen intent.
        assertEquals("bob", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(null, notification.actions)
        assertEquals(null, notification.fullScreenIntent)
    }

    @Test
    fun theOngoingCallNotificationReturnsToTheCallScreen() {
        ringAlice()
        // Alice's client must hold exactly one call, and the cast fails the test unless it is an
        // IncomingCall.
        val call = PrivatorSDK.getInstance().callModule!!.callClient.calls.values.single()
        (call as IncomingCall).answer()
        sdk.waitFor("the call connected") { call.state == Call2.CallState.CONNECTED }
        // The start intent from ringing was already taken, so this waits for a new start queued
        // after connecting.
        sdk.waitFor("the ongoing-call notification") { shadowOf(app).peekNextStartedService() != null }
        val service = Robolectric.buildService(CallForegroundService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification!!
        // FLAG_ONGOING_EVENT keeps the notification from being dismissed by the user.
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(null, notification.actions)
        // The content intent's saved Intent must target PrivatorCallActivity, so tapping the
        // notification opens the call screen.
        assertEquals(PrivatorCallActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component?.className)
    }
}
