package logging

/** Told when the unread-messages badge of the chat screen is clicked. */
interface UnreadMessagesCallback {
    fun onUnreadMessagesClicked()
}
