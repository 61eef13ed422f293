package chat.client

import app.io.thread.IoDispatcher

/**
 * The action to post the notification of the created chat user
 *
 * @param callback the callback to notify in case of response
 * @param controller the controller to perform the action
 * @param alias the alias of the chat
 *
 * @suppress
 */
private class CreateChatUserLauncher(private val callback: EventListener?,
                                     private val controller: ChatClient,
                                     private val alias: String) : () -> Unit {
    /**
     * The notification is posted to the lazy executor instead of running on the caller's thread.
     */
    override fun invoke() = IoDispatcher.postToLazyExecutor(CreateChatUserAction(callback, controller, alias))
}
