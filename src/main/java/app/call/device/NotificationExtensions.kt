/*
 * Posts and cancels notifications by string id, using its hashCode as the integer id.
 */
package app.call.device

import android.app.Notification
import android.app.NotificationManager

fun NotificationManager.cancelById(id: String) {
    cancel(id.hashCode())
}

fun NotificationManager.notifyById(id: String, notification: Notification) {
    notify(id.hashCode(), notification)
}
