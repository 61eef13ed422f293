package com.privator.android_sdk.screen_sharing.notification.internal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import call2.IncomingCall
import screenshare.ScreenShareControl
import client.SdkClient

internal class ScreenSharingNotificationActionsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        (SdkClient.getInstance().getCallModule()?.getCurrentCall()?.getOngoingCall()?.let {
            when (intent.action) {
                "STOP_SCREENSHARE" -> {
                    if (it is IncomingCall) {
                        SdkClient.getInstance().finishCallActivity()
                    }
                }
                else -> ScreenShareControl.stopScreenShare()
            }
        }) ?: ScreenShareControl.stopScreenShare()
    }
}
