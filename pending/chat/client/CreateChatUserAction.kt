package chat.client

import app.chat.request.UserProfile

/**
 * The action to notify the created chat
 *
 * @param callback the callback to notify the created chat to
 * @param controller the controller to perform the action
 * @param alias the alias of the chat for reference
 *
 * @suppress
 */
private class CreateChatUserAction(private val callback: EventListener?,
                                   private val controller: ChatClient,
                                   private val alias: String) : () -> Unit {
    /**
     * The room key is built from the logged user's id followed by the alias. Throws if config,
     * chatSdkClient or loggedUser is null.
     */
    override fun invoke() = callback?.onEvent(controller.storage!!.createRoomKey(listOf(controller.chatSdkClient!!.loggedUser!!.userId, alias)), UserProfile(alias = alias)) ?: Unit
}
