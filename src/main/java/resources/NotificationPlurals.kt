package resources

/**
 * Plurals of the library's notifications.
 */
object NotificationPlurals {
    /** Number of messages kept for a chat channel; the count is its format argument. */
    const val messageCount = R.plurals.message_count
}
