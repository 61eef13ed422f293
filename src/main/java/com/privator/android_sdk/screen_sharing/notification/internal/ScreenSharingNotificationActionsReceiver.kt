package com.privator.android_sdk.screen_sharing.notification.internal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.privator.android_sdk.call.PrivatorCallActivity
import screenshare.ScreenShareControl

internal class ScreenSharingNotificationActionsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The notification's stop action ends the share of the open call screen (capture, stream, then
        // the foreground service and its notification); without one only the service is left to stop.
        when (intent.action) {
            "STOP_SCREENSHARE" -> PrivatorCallActivity.instance?.screenShare?.stop() ?: ScreenShareControl.stopScreenShareForegroundService()
        }
    }
}
