package app.notification

import android.app.NotificationManager
import android.content.Context
import app.callclient.SessionState
import call2.CallOptions
import call2.CallType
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

/** Alice's call notification, shown by the SDK for bob's call, goes away when bob ends the call. */
@RunWith(RobolectricTestRunner::class)
class CallNotificationEndTest {

    private val sdk = SdkStandIn()

    @After
    fun tearDown() = sdk.stop()

    @Test
    fun theCallNotificationIsClearedWhenTheCallEnds() {
        val app = RuntimeEnvironment.getApplication()
        sdk.start()
        assertEquals("success", sdk.startVideoCall(""))
        sdk.waitFor("alice connected") { PrivatorSDK.getInstance().callModule?.callClient?.loginState?.value == SessionState.Active.Ready }
        sdk.bob.dial("bob-calls-alice", listOf("alice"), CallOptions(callType = CallType.AUDIO_VIDEO))
        sdk.waitFor("alice's call notification") { shadowOf(app).peekNextStartedService() != null }
        val service = Robolectric.buildService(CallForegroundService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals(1, shadowOf(manager).allNotifications.size)

        sdk.bob.calls.values.single().hangup()

        sdk.waitFor("the notification cleared") { shadowOf(manager).allNotifications.isEmpty() }
        assertTrue(!CallForegroundService.foregroundState.value)
        assertEquals(service.javaClass.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
