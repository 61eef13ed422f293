package com.privator.android_sdk.activities

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.widget.Button
import app.auth.AuthClient.AuthState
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
import com.privator.android_sdk.call.PrivatorCallActivity
import resources.ResourceIds
import sdk.client.PrivatorSDK
import testing.SdkStandIn

/**
 * The switchboard answers alice's connect with terms required: the SDK asks for consent, on the
 * consent screen when the app is in the foreground and by a notification otherwise.
 */
abstract class ConsentRequired {

    protected val sdk = SdkStandIn()
    protected val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = sdk.stop()

    /** Starts the SDK for alice, who must accept the consent term; the answer stays queued on the main looper. */
    protected fun startRequiringTerms(inBackground: Boolean = false, startCallUserId: String = "") {
        sdk.start()
        sdk.backend.accounts.addUser("APP_ID_PLACEHOLDER", "alice", "alice", termsRequired = true)
        assertEquals("success", sdk.startVideoCall(startCallUserId, inBackground = inBackground))
        val until = System.currentTimeMillis() + 30_000
        while (PrivatorSDK.getInstance().callModule?.callClient?.settings?.state?.value !is AuthState.Authenticating.RequiringTerms) {
            assertTrue("no terms required", System.currentTimeMillis() < until)
            Thread.sleep(20)
        }
    }

    internal fun openConsent(intent: Intent) =
        Robolectric.buildActivity(UserDataTreatmentConsentActivity::class.java, intent).setup().get()
}

/**
 * In the foreground (MainActivity, started before the SDK, still on screen) the consent screen opens,
 * not a notification; accept sends the agreed terms and alice connects.
 */
@RunWith(RobolectricTestRunner::class)
class UserDataConsentTest : ConsentRequired() {

    @Test
    fun inTheForegroundTheConsentScreenOpensAndAcceptConnects() {
        startRequiringTerms()
        var started: Intent? = null
        sdk.waitFor("the consent screen started") { shadowOf(app).nextStartedActivity?.also { started = it } != null }
        assertEquals(UserDataTreatmentConsentActivity::class.java.name, started!!.component!!.className)
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
        val screen = openConsent(started!!)
        val accept = screen.findViewById<Button>(ResourceIds.acceptButton)!!
        assertEquals("Agree", accept.text.toString())
        assertTrue("alice" !in sdk.backend.switchboard.connectedUsers())

        accept.performClick()

        sdk.waitFor("alice connected with the agreed terms") { "alice" in sdk.backend.switchboard.connectedUsers() }
        sdk.waitFor("the consent screen closed") { screen.isFinishing }
    }
}

/** Alice's call to bob waits for her consent (in a JVM of its own: the SDK keeps the first test's app). */
@RunWith(RobolectricTestRunner::class)
class UserDataConsentDeclineTest : ConsentRequired() {

    /** Alice's call to bob waits for her consent; Disagree releases the SDK and the waiting call screen closes. */
    @Test
    fun disagreeingClosesTheCallScreenWaitingToDial() {
        startRequiringTerms(startCallUserId = "bob")
        val started = mutableListOf<Intent>()
        sdk.waitFor("the consent screen started") { shadowOf(app).nextStartedActivity?.also { started += it } == null && started.size == 2 }
        val call = sdk.openCallScreen(started.single { it.component!!.className == PrivatorCallActivity::class.java.name })
        openConsent(started.single { it.component!!.className == UserDataTreatmentConsentActivity::class.java.name })
            .findViewById<Button>(ResourceIds.declineButton)!!.performClick()
        sdk.waitFor("the call screen closed") { call.isFinishing }
    }
}
