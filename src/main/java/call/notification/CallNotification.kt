package call.notification

/**
 * A call notification that shows itself.
 */
interface CallNotification : NotificationStyle {
    fun show()
}
