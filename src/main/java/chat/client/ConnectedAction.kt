package chat.client

import app.chat.request.ChatOpeningRequest

/**
 * The action to store the chat to open
 *
 * @property controller the controller of the chat to perform the action on
 * @property chatId the chat id
 * @property userId the user id of the other chat participant
 * @property listener the listener for chat event
 *
 * @suppress
 */
internal class ConnectedAction(private val controller: ChatClient,
                              private val chatId: String,
                              private val userId: String,
                              private val listener: EventListener?) : () -> Unit {
    override fun invoke() {
        // The alias is recorded even when stopped, and the previous pending room is always
        // cleared.
        controller.pendingAlias = chatId
        controller.clearPendingRoom()
        // A new pending room is kept only while the client is not stopped.
        if (controller.state !is ConnectionState.StoppedState)
            controller.pendingRoom = ChatOpeningRequest(
                userId,
                listener,
            )
    }
}
