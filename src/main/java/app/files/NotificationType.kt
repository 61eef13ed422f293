package app.files

/**
 * Notification types
 */
enum class NotificationType {

    /**
     * Downloading file notification type
     */
    DOWNLOADING_FILE,
}
