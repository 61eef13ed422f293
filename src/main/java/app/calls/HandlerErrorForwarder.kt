/*
 * Hands onError just the stored error's message when run; its code is dropped.
 */
package app.calls

import app.networking.models.ResponseError

internal class HandlerErrorForwarder(
    private val onError: (String) -> Unit,
    private val error: ResponseError
) : () -> Unit {
    override fun invoke() {
        onError(error.message)
    }
}
