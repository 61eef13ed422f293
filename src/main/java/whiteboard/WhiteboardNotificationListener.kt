package whiteboard

/**
 * Listener the app gives the SDK for whiteboard notifications; [DefaultWhiteboardNotificationListener]
 * stands in when the app gives none.
 */
interface WhiteboardNotificationListener
