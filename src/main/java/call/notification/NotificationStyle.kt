package call.notification

/**
 * A call notification as handed to the app's [CallNotificationListener], which may style it before
 * it is shown.
 */
interface NotificationStyle
