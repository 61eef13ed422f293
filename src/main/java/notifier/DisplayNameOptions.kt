package notifier

/** What a display name is resolved for (module, notification or not). */
typealias DisplayNameOptions = app.bridge.NotificationComponent
