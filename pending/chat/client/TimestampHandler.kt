package chat.client

/**
 * The action to create a new chat user for the given alias
 *
 * @param controller the controller to perform the action
 * @param chatId the chat id to create the chat for
 * @param callback the callback to notify the created chat user to
 *
 * @suppress
 */
private class TimestampHandler(private val controller: ChatClient,
                               private val chatId: String,
                               private val callback: EventListener?) : (Long) -> Unit {
    /**
     * The timestamp value is ignored; only its arrival triggers chat user creation for chatId.
     */
    override fun invoke(timestamp: Long) = controller.createChatUserFor(chatId, callback)
}
