/*
 * Turns a dial-action response into a callback: null data sends the error message, or a fallback
 * text, to the optional onError; otherwise onSuccess gets the answer's callHost.
 */
package app.calls

import app.networking.models.CallHost
import app.networking.models.DialActionResponse
import app.networking.models.Response

internal class AnswerCallFailureTask(
    private val response: Response<DialActionResponse>,
    private val onError: ((String) -> Unit)?,
    private val onSuccess: (CallHost) -> Unit
) : () -> Unit {
    override fun invoke() {
        when (val answer = response.data) {
            null -> onError?.invoke(response.error?.message ?: "Failed to answer")
            else -> onSuccess(answer.callHost!!)
        }
    }
}
