/*
 * Checks, under Robolectric, the foreground service that shows the screen-share notification.
 * startSharing calls CallForegroundService.createNotification with isScreenSharingOngoing set and
 * takes the service start it leaves on the shadow application. It then runs that service through
 * create and startCommand, so the foreground notification can be read from the service's shadow.
 * The first test follows the notification's single action: its broadcast goes to whichever
 * receiver the manifest resolves for it, and the service must then have stopped itself. The second
 * test starts the service directly, without an icon extra.
 */
package com.privator.android_sdk.screen_sharing

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Intent
import android.os.Bundle
import com.calmevo.collaboration_suite_utils.ContextRetainer
import com.privator.android_sdk.call.notification.CallForegroundService
import com.privator.android_sdk.screen_sharing.notification.ScreenShareForegroundService
import org.junit.Assert.assertEquals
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
class ScreenShareForegroundServiceTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Registers the application with ContextRetainer before any test builds a notification.
        ContextRetainer().create(app)
    }

    /** Starts the screen share notification as the call's notification code does and runs the started service. */
    private fun startSharing(smallIcon: Int): Pair<ScreenShareForegroundService, android.app.Notification> {
        // The assertions below trace these positional arguments. 42 returns as the foreground
        // notification id, "Sharing" as the title and "Your screen is shared" as the text. The
        // bundle's "callId" of "c1" returns as an extra of the stop broadcast.
        CallForegroundService.createNotification(
            false, "screen_share_v3", "Calls", 42, 7, smallIcon, "Sharing", null,
            Bundle().apply { putString("callId", "c1") }, false, "Your screen is shared", isScreenSharingOngoing = true
        )
        // createNotification is expected to start a service rather than post the notification
        // itself. nextStartedService hands back the intent it used, and the next line pins that
        // intent to ScreenShareForegroundService.
        val started = shadowOf(app).nextStartedService
        assertEquals(ScreenShareForegroundService::class.java.name, started.component!!.className)
        // Robolectric does not run a started service on its own, so the captured intent is
        // replayed through create and startCommand, with flags 0 and start id 1.
        val controller = Robolectric.buildService(ScreenShareForegroundService::class.java, started).create().startCommand(0, 1)
        val notification = shadowOf(controller.get()).lastForegroundNotification
        assertNotNull(notification)
        return controller.get() to notification!!
    }

    @Test
    fun startsInForegroundAndItsStopActionEndsTheService() {
        val (service, notification) = startSharing(NotificationIcons.defaultSmallIcon)
        assertEquals(42, shadowOf(service).lastForegroundNotificationId)
        assertEquals("Sharing", notification.extras.getString("android.title"))
        assertEquals("Your screen is shared", notification.extras.getString("android.text"))
        assertTrue(notification.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)

        // single() fails the test unless the notification carries exactly one action.
        val stop = notification.actions.single()
        assertEquals("Stop screen sharing", stop.title.toString())
        val broadcast: Intent = shadowOf(stop.actionIntent).savedIntent
        assertEquals("STOP_SCREENSHARE", broadcast.action)
        assertEquals("c1", broadcast.getStringExtra("callId"))

        // The receiver the manifest registers gets the stop broadcast.
        val receiver = app.packageManager.queryBroadcastReceivers(broadcast, 0).single().activityInfo.name
        (Class.forName(receiver).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(app, broadcast)

        // These three shadow flags show that the receiver made the service stop itself, leave the
        // foreground and remove its notification.
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).notificationShouldRemoved)
    }

    @Test
    fun missingIconKeepsTheDefaultIcon() {
        // Only the action, a notification id of 5 and a channel id are given, with no icon extra,
        // so the notification has to fall back to NotificationIcons.defaultSmallIcon.
        val intent = Intent(app, ScreenShareForegroundService::class.java).setAction("ACTION_START_FOREGROUND_SERVICE")
            .putExtra("callNotificationId", 5).putExtra("channelID", "c")
        val service = Robolectric.buildService(ScreenShareForegroundService::class.java, intent).create().startCommand(0, 1).get()
        assertEquals(NotificationIcons.defaultSmallIcon, shadowOf(service).lastForegroundNotification!!.smallIcon.resId)
    }
}
