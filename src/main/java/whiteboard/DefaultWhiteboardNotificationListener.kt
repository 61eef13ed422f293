package whiteboard

/**
 * The whiteboard notification listener used when the app sets none.
 */
internal class DefaultWhiteboardNotificationListener : WhiteboardNotificationListener
