/*
 * Clears the notifications of one chat channel, taking the channel id from the broadcast's
 * "channel_id" extra and passing it to ChatNotificationManager.
 */
package com.privator.android_sdk.chat.notification.internal

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.chat.notification.ChatNotificationManager

/**
 * A [BroadcastReceiver] to clear notification associated to chats
 * @suppress
 */
internal class ChatNotificationDeleteActionReceiver : BroadcastReceiver() {
    @SuppressLint("NewApi")
    override fun onReceive(context: Context, intent: Intent) {
        // An intent without extras carries no channel id, so nothing is cleared.
        if (intent.extras == null) return
        val threadId = intent.getStringExtra("channel_id")
        ChatNotificationManager.clearChannelNotifications(context, threadId!!)
    }
}
