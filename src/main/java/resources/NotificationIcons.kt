package resources

/**
 * Icons of the library's notifications.
 */
object NotificationIcons {
    /** Small icon used when the app gives none. */
    const val defaultSmallIcon = R.drawable.default_small_icon
}
