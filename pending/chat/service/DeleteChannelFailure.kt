/*
 * Reports a failed channel delete. It logs the full ErrorResponse when a logger is set, then calls
 * onError with only its message.
 */
package chat.service

import chat.response.ErrorResponse

internal class DeleteChannelFailure(
    private val service: ChatService,
    private val error: ErrorResponse,
    private val callback: ChatCallback<String>
) : Function0<Unit> {
    override fun invoke() {
        service.configuration.logger?.error("PrivatorChatService", "Unable to delete channel | $error")
        callback.onError(Throwable(error.message))
    }
}
