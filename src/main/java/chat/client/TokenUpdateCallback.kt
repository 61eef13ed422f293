/*
 * Turns a LoggedUser result into a call to successAction, ignoring the user itself.
 */
package chat.client

import app.chat.model.LoggedUser
import chat.client2.ChatError
import chat.client2.ResultCallback

// update access token callback
internal class TokenUpdateCallback(
    private val successAction: () -> Unit,
    private val errorAction: (Throwable) -> Unit
): ResultCallback<LoggedUser> {

    override fun onSuccess(result: LoggedUser) {
        successAction()
    }

    override fun onError(error: ChatError?) {
        // A null error or message falls back to a fixed text, so errorAction always gets a
        // message.
        errorAction(
            Throwable(error?.message ?: "Unable to update jwt token.")
        )
    }
}
