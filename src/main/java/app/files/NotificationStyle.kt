package app.files

/**
 * A file notification as handed to the app's [FileNotificationHandler], which may style it before
 * it is built and shown.
 */
interface NotificationStyle
