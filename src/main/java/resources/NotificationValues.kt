package resources

import androidx.core.app.NotificationCompat

/**
 * Values of the library's notifications.
 */
object NotificationValues {
    /** Priority of a chat notification, matching its channel's IMPORTANCE_MAX. */
    const val defaultPriority = NotificationCompat.PRIORITY_MAX
}
