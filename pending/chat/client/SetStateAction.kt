/*
 * Moves the controller into the connecting substate of the active state.
 */
package chat.client

private class SetStateAction(private val controller: ChatClient) : () -> Unit {

    override fun invoke() {
        controller.updateState(ConnectionState.ActiveState.ConnectingState)
    }

}
