/*
 * Sets the active state, then, only when a token exists, schedules PersistAction by retry count as
 * reconnectJob.
 */
package chat.client

private class ConnectAction(private val controller: ChatClient) : () -> Unit {

    override fun invoke() {
        controller.updateState(ConnectionState.ActiveState)
        if (controller.jwtToken != null) {
            controller.reconnectJob = controller.retryWithDelayFactorFor(controller.retryCount, PersistAction(controller))
        }
    }

}
