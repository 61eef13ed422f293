package com.privator.android_sdk.chat.notification.internal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.chat.notification.ChatNotificationManager

/**
 * A [BroadcastReceiver] that retrieves and shows the pending chat notifications.
 */
internal class BootEventReceiver : BroadcastReceiver() {
    /**
     * Any delivered broadcast triggers this, since the intent's action is never checked.
     */
    override fun onReceive(context: Context, intent: Intent) = ChatNotificationManager.retrieveAndNotify(context)
}
