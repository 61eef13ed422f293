/*
 * Handles broadcasts from call notification buttons. It reads the notification id from the intent
 * extras and removes the foreground notification, then acts on the SDK's current call according to
 * the intent action. When the SDK has no current call, it only removes the notification.
 */
package com.privator.android_sdk.call.notification.internal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.privator.android_sdk.call.notification.CallForegroundService
import sdk.client.PrivatorSDK as SdkClient

internal class CallNotificationActionsReceiver : BroadcastReceiver() {

    internal companion object {
        const val CALL_NOTIFICATION_ID = "CALL_NOTIFICATION_ID"

        const val END = "END"

        const val DECLINE = "DECLINE"
    }

    /**
     * Stored on the instance so that cancelNotification can use it. It is set at the start of
     * every onReceive, before any path cancels.
     */
    private var notificationId: Int? = null

    override fun onReceive(context: Context, intent: Intent) {

        val sdk = SdkClient.getInstance()
        // A missing extras bundle and a missing key both give -1.
        notificationId = intent.extras?.getInt(CALL_NOTIFICATION_ID, -1) ?: -1
        // With no call module or no current call, the notification is still cancelled and the
        // method returns.
        val call = sdk.callModule?.currentCall ?: return cancelNotification()

        // Any other action leaves the notification shown.
        when (intent.action) {
            END -> {
                cancelNotification()
                // The notification is removed first, then the current call is passed to
                // attachCall.
                sdk.attachCall(call)
            }
            // Declining the incoming call from its notification ends it.
            DECLINE -> {
                cancelNotification()
                call.ongoingCall?.hangup()
            }
            else -> {
                // do nothing
            }
        }
    }

    private fun cancelNotification() = CallForegroundService.stopForegroundNotification(notificationId)
}
