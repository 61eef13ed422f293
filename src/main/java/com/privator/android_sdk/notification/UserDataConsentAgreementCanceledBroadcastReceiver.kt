/*
 * Releases the SDK client instance when a broadcast with the consent-canceled action arrives. A
 * null intent, or any other action, is ignored.
 */
package com.privator.android_sdk.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import sdk.client.PrivatorSDK as SdkClient

class UserDataConsentAgreementCanceledBroadcastReceiver : BroadcastReceiver() {

    companion object {
        const val USER_DATA_CONSENT_AGREEMENT_CANCELED_ACTION =
            "USER_DATA_CONSENT_AGREEMENT_ACTION_CANCELED"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action != USER_DATA_CONSENT_AGREEMENT_CANCELED_ACTION)
            return

        SdkClient.getInstance().release()
    }
}
