package app.calls

import app.networking.models.ResponseError

private class ErrorMessageCallback(
    private val onError: ((String?) -> Unit)?,
    private val error: ResponseError,
) : () -> Unit {
    /**
     * Forwards the error's [ResponseError.message] to [onError], if set.
     */
    override fun invoke() {
        // Only the message is forwarded; the error code is not passed on.
        onError?.invoke(error.message)
    }
}
