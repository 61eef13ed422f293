/*
 * Runs onError with the stored error's message; with a null onError, nothing happens.
 */
package app.calls

import app.networking.models.ResponseError

internal class NullableErrorForwarder(
    private val onError: ((String) -> Unit)?,
    private val error: ResponseError
) : () -> Unit {
    override fun invoke() {
        onError?.invoke(error.message)
    }
}
