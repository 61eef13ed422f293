/*
 * Authenticates with the controller's id and token; both must already be set.
 */
package chat.client

private class PersistAction(private val controller: ChatClient) : () -> Unit {

    override fun invoke() {
        controller.authenticate(controller.id!!, controller.jwtToken!!)
    }

}
