/*
 * Groups channel cleanup and notification cancelling in a companion object. deleteOldChannels
 * removes old call channels once per stored version, and both cancel methods reset the foreground
 * state flag before asking NotificationManager to cancel.
 */
package notification

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.privator.android_sdk.call.notification.CallForegroundService
import com.calmevo.collaboration_suite_utils.ContextRetainer

internal interface NotificationHelper {

    companion object ChannelManager {
        fun deleteOldChannels() {
            // Notification channels exist only from Android O, so older devices skip this.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
            val context = ContextRetainer.context
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val prefs = context.getSharedPreferences(NotificationHelper::class.java.name, Context.MODE_PRIVATE)
            // A stored version below 3, or none (read as 0), triggers the deletion; writing 3
            // afterwards keeps later calls from repeating it.
            if (prefs.getInt("NotificationVersion", 0) < 3) {
                notificationManager.notificationChannels.forEach {
                    // The match is case-sensitive, so only channel ids with lowercase "call" are
                    // deleted.
                    if (it.id.contains("call"))
                        notificationManager.deleteNotificationChannel(it.id)
                }
                val editor = prefs.edit()
                editor.putInt("NotificationVersion", 3).apply()
            }
        }

        fun cancel(id: Int, tag: String) {
            // Cancelling by tag and id leaves other notifications in place, unlike cancelAll.
            CallForegroundService.mutableForegroundState.value = false
            val notificationService: NotificationManager = ContextRetainer.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationService.cancel(tag, id)
        }

        fun cancelAll() {
            CallForegroundService.mutableForegroundState.value = false
            val notificationService: NotificationManager = ContextRetainer.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationService.cancelAll()
        }
    }
}
