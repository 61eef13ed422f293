package chat.notification

/**
 * A chat notification that shows itself.
 */
interface ChatNotification {
    fun show()
}
