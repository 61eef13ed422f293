package app.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.calmevo.collaboration_suite_utils.ContextRetainer
import resources.NotificationIcons

/**
 * Shows the SDK's own call-side notifications (such as the user data consent request) and clears them.
 */
internal object CallNotificationManager {

    private const val CHANNEL_ID = "privator_sdk_call_notifications"
    private const val TAG = "PrivatorCallNotification"
    private const val NOTIFICATION_ID = 1

    private val notificationManager: NotificationManager
        get() = ContextRetainer.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Shows a notification that opens [contentIntent] when tapped and sends [deleteIntent] as a broadcast when
     * dismissed; [fullScreenIntent], when given, is shown at once over the lock screen. With [timeoutMillis] the
     * notification goes away by itself after that time.
     */
    fun showNotification(
        title: String,
        message: String,
        contentIntent: Intent,
        deleteIntent: Intent,
        fullScreenIntent: Intent?,
        timeoutMillis: Long?,
    ) {
        val context = ContextRetainer.context
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Calls", NotificationManager.IMPORTANCE_HIGH)
            )
        }
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(NotificationIcons.defaultSmallIcon)
            .setContentTitle(title)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(context, 0, contentIntent, flags))
            .setDeleteIntent(PendingIntent.getBroadcast(context, 0, deleteIntent, flags))
        fullScreenIntent?.let { builder.setFullScreenIntent(PendingIntent.getActivity(context, 1, it, flags), true) }
        timeoutMillis?.let { builder.setTimeoutAfter(it) }
        notificationManager.notify(TAG, NOTIFICATION_ID, builder.build())
    }

    fun clearNotifications() {
        notificationManager.cancel(TAG, NOTIFICATION_ID)
    }
}
