/*
 * Splits a user response into one callback: non-null data goes to onSuccess, else onError gets the
 * error message or a fallback text.
 */
package app.calls

import app.networking.models.CallClientUser
import app.networking.models.Response

internal class GetUserTask(
    private val response: Response<CallClientUser>,
    private val onError: (String) -> Unit,
    private val onSuccess: (CallClientUser) -> Unit
) : () -> Unit {
    override fun invoke() {
        when (val user = response.data) {
            null -> onError(response.error?.message ?: "Failed to get user")
            else -> onSuccess(user)
        }
    }
}
