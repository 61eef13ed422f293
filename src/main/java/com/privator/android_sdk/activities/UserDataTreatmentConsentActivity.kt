/*
 * Shows a consent screen only while the call module's auth state is RequiringTerms; otherwise it
 * calls dismiss and closes. The title, message and button texts come from intent extras. Accepting
 * acknowledges each required term and registers a module listener. The activity then stays open
 * until the SDK reports the module ready or disconnected, and then it finishes its task.
 * Declining, or pressing back before accepting, releases the SDK. The listener is unregistered
 * when it fires and again in onDestroy.
 */
package com.privator.android_sdk.activities

import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.calmevo.collaboration_suite_phone_ui.userdataconsentagreement.UserDataConsentAgreementWidget
import app.auth.AuthClient
import sdk.client.PrivatorSDK
import app.call.device.dismiss
import resources.ResourceIds
import n4.ResourceLayouts
import app.call.CallModuleImpl
import app.notification.CallNotificationManager
import app.modules.core.Module
import app.modules.core.ModuleObserver
import app.modules.core.ModuleStatus

internal class UserDataTreatmentConsentActivity : AppCompatActivity() {

    /**
     * Once set, declineConsent no longer releases the SDK, so a back press after accepting leaves
     * it running.
     */
    private var accepted = false

    /**
     * These lazy lookups resolve at first use, which comes after bindWidget has set the layout.
     */
    private val declineButton by lazy {
        findViewById<View>(ResourceIds.declineButton)
    }
    private val acceptButton by lazy {
        findViewById<Button>(ResourceIds.acceptButton)
    }

    private fun declineConsent() {
        if (accepted) return
        PrivatorSDK.getInstance().release()
    }

    override fun onBackPressed() {
        declineConsent()
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returns before any layout is set when no terms are pending.
        if (!isRequiringTerms()) {
            dismiss()
            return
        }
        bindWidget()
    }

    private fun isRequiringTerms(): Boolean {
        val callModule = PrivatorSDK.getInstance().callModule
        val authClient = callModule?.callClient?.settings
        // A null at any step of the chain gives false.
        return authClient?.state?.value is AuthClient.AuthState.Authenticating.RequiringTerms
    }

    /**
     * Status changes and errors are ignored; only ready or disconnected ends the screen.
     */
    private val moduleListener = object : ModuleObserver {

        override fun onStatusChanged(module: Module, moduleStatus: ModuleStatus) {}

        override fun onError(module: Module, throwable: Throwable) {}

        override fun onReady(module: Module) = closeSelf()

        override fun onDisconnected(module: Module) = closeSelf()

        private fun closeSelf() {
            // The listener unregisters itself before finishing so a later module event does not
            // close the activity again.
            PrivatorSDK.getInstance().unregisterListener(this)
            finishAndRemoveTask()
        }
    }

    private fun bindWidget() {
        setContentView(ResourceLayouts.activityUserConsentAgreement)

        findViewById<UserDataConsentAgreementWidget>(ResourceIds.consentAgreementWidget)!!.apply {
            // A missing extra becomes an empty string instead of null.
            setTitle(intent.getStringExtra("USER_DATA_TREATMENT_CONSENT_TITLE") ?: "")
            setMessage(intent.getStringExtra("USER_DATA_TREATMENT_CONSENT_MESSAGE") ?: "")
            setAcceptButtonText(intent.getStringExtra("USER_DATA_TREATMENT_CONSENT_ACCEPT_TEXT") ?: "")
            setDeclineButtonText(intent.getStringExtra("USER_DATA_TREATMENT_CONSENT_DECLINE_TEXT") ?: "")
            setAcceptButtonListener {
                // The flag is set first so later back or decline paths skip the release. Terms are
                // acknowledged only if the state is still RequiringTerms, but the listener is
                // registered either way.
                accepted = true
                CallNotificationManager.clearNotifications()
                (PrivatorSDK.getInstance().callModule?.callClient?.settings?.state?.value as? AuthClient.AuthState.Authenticating.RequiringTerms)?.requiredTerms?.forEach { it.acknowledge() }
                PrivatorSDK.getInstance().registerListener(moduleListener)
            }
            setDeclineButtonListener {
                // Both buttons are deactivated before the SDK is released and the task closes.
                declineButton?.isActivated = false
                acceptButton?.isActivated = false
                declineConsent()
                finishAndRemoveTask()
            }
        }
    }

    override fun onDestroy() {
        // This covers the activity being destroyed before any module callback arrives.
        PrivatorSDK.getInstance().unregisterListener(moduleListener)
        super.onDestroy()
    }
}
