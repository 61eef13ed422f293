package com.privator.android_sdk.screen_sharing.notification.internal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import screenshare.ScreenShareControl

internal class ScreenSharingNotificationActionsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The notification's stop action ends the share's foreground service and its notification.
        when (intent.action) {
            "STOP_SCREENSHARE" -> ScreenShareControl.stopScreenShareForegroundService()
        }
    }
}
