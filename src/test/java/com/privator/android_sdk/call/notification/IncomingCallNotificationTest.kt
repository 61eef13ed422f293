/*
 * Checks the incoming call notification that CallForegroundService posts, with no call or backend.
 * showIncoming calls showCallNotification directly, then builds the service from the start request
 * it queued, so the foreground notification can be read from the service's shadow. setUp gives
 * ContextRetainer the application and registers the call screen's component, which the answer
 * action's intent targets. The high priority test checks both actions, the full-screen intent and
 * the channel's importance, then that stopping the foreground notification and cancelAll clear
 * everything. The low priority test checks that only the full-screen intent is left out.
 */
package com.privator.android_sdk.call.notification

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import com.calmevo.collaboration_suite_utils.ContextRetainer
import notification.NotificationHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import resources.NotificationIcons

@RunWith(RobolectricTestRunner::class)
class IncomingCallNotificationTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Registered with the package manager in setUp so activity intents to this component resolve.
     */
    private val callScreen = ComponentName(app, "com.privator.android_sdk.call.PrivatorCallActivity")

    @Before
    fun setUp() {
        ContextRetainer().create(app)
        shadowOf(app.packageManager).addActivityIfNotPresent(callScreen)
    }

    /** Shows the incoming call notification as IncomingCallNotification.show does and runs the started service. */
    private fun showIncoming(highPriority: Boolean): Notification {
        // Notification id 11 is the one asserted as the foreground id and carried in the decline
        // intent; the bundle's callId c1 reaches the answer intent.
        CallForegroundService.showCallNotification(false, "incoming_high_priority_v3", "IncomingCalls_high_priority", 11, 15,
            NotificationIcons.defaultSmallIcon, "alice is calling", null, Bundle().apply { putString("callId", "c1") }, false, highPriority, false)
        val started = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(CallForegroundService::class.java, started).create().startCommand(0, 1).get()
        assertEquals(11, shadowOf(service).lastForegroundNotificationId)
        // startCommand must have put the service in the foreground.
        assertTrue(CallForegroundService.foregroundState.value)
        return shadowOf(service).lastForegroundNotification!!
    }

    @Test
    fun incomingCallShowsAnswerAndDeclineAndIsClearedWhenTheCallEnds() {
        val notification = showIncoming(highPriority = true)

        assertEquals("alice is calling", notification.extras.getString(Notification.EXTRA_TITLE))
        // Destructuring fixes the order, answer first and decline second, and throws if fewer than
        // two actions exist.
        val (answer, decline) = notification.actions.toList()
        assertEquals("Answer", answer.title.toString())
        val answerIntent = shadowOf(answer.actionIntent).savedIntent
        assertTrue(shadowOf(answer.actionIntent).isActivityIntent)
        assertEquals(callScreen, answerIntent.component)
        // The answer action opens the call screen with AUTOANSWER set, so the screen answers
        // without a second tap.
        assertTrue(answerIntent.getBooleanExtra("AUTOANSWER", false))
        assertEquals("c1", answerIntent.getStringExtra("callId"))

        assertEquals("Decline", decline.title.toString())
        assertTrue(shadowOf(decline.actionIntent).isBroadcastIntent)
        val declineIntent = shadowOf(decline.actionIntent).savedIntent
        assertEquals("DECLINE", declineIntent.action)
        assertEquals("com.privator.android_sdk.call.notification.internal.CallNotificationActionsReceiver", declineIntent.component!!.className)
        // The default of -1 makes a missing extra fail rather than match.
        assertEquals(11, declineIntent.getIntExtra("CALL_NOTIFICATION_ID", -1))
        assertNotNull(notification.fullScreenIntent)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A high priority call goes on a channel of high importance.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("incoming_high_priority_v3").importance)

        // Ending the call stops the service and clears the notifications.
        CallForegroundService.stopForegroundNotification(11)
        NotificationHelper.cancelAll()
        assertFalse(CallForegroundService.foregroundState.value)
        assertEquals(0, shadowOf(manager).allNotifications.size)
        // Stopping the foreground notification must also have stopped the service.
        assertEquals(CallForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun lowPriorityIncomingCallDoesNotTakeTheScreen() {
        val notification = showIncoming(highPriority = false)

        assertEquals(null, notification.fullScreenIntent)
        // Both actions stay on a low priority call; only the full-screen intent is dropped.
        assertEquals(2, notification.actions.size)
    }
}
