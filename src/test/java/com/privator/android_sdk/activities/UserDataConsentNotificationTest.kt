/*
 * Covers the consent flow while the app is in the background, with startRequiringTerms and
 * openConsent inherited from ConsentRequired. The test waits for the consent notification instead
 * of a started activity, then opens the consent screen from the notification's saved intent. It
 * declines, then checks that the screen finishes, the SDK session is cleared and the notification
 * is gone.
 */
package com.privator.android_sdk.activities

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.widget.Button
import app.auth.AuthClient.AuthState
import com.example.flutter_resident.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import resources.ResourceIds
import sdk.client.PrivatorSDK
import testing.SdkStandIn

/** In the background the consent request is a notification; its screen's decline releases the SDK. */
@RunWith(RobolectricTestRunner::class)
class UserDataConsentNotificationTest : ConsentRequired() {

    @Test
    fun inTheBackgroundANotificationOpensTheScreenAndDeclineReleasesTheSdk() {
        startRequiringTerms(inBackground = true)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        sdk.waitFor("the consent notification") { shadowOf(manager).allNotifications.isNotEmpty() }
        // In the background no activity starts directly; the notification is the only route to the
        // screen.
        assertNull(shadowOf(app).nextStartedActivity)
        val notification = shadowOf(manager).allNotifications.single()
        // savedIntent is the intent wrapped in the notification's PendingIntent, so the screen
        // opens as a tap on the notification would open it.
        val screen = openConsent(shadowOf(notification.contentIntent).savedIntent)

        // The click's effects are checked right away, with no waiting, so declining must finish
        // the screen, clear the session and drop the notification synchronously.
        screen.findViewById<Button>(ResourceIds.declineButton)!!.performClick()

        assertTrue(screen.isFinishing)
        assertNull(PrivatorSDK.getInstance().session)
        assertTrue(shadowOf(manager).allNotifications.isEmpty())
    }
}
