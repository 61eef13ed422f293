/*
 * Sends onError the response's error message, or a fixed fallback when the response carries no
 * error.
 */
package app.calls

import app.networking.models.ActiveCallsListResponse
import app.networking.models.Response

internal class CreateCallFailureTask(
    private val onError: (String) -> Unit,
    private val response: Response<ActiveCallsListResponse>
) : () -> Unit {
    override fun invoke() {
        onError(response.error?.message ?: "Failed to create call")
    }
}
