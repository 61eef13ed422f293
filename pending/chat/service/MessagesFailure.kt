/*
 * Ends a failed messages list request. It logs the ErrorResponse when the service has a logger,
 * then calls onError with a Throwable that holds just the error message.
 */
package chat.service

import chat.response.ErrorResponse
import chat.response.GetMessagesListPaginatedResponse

internal class MessagesFailure(
    private val service: ChatService,
    private val error: ErrorResponse,
    private val callback: ChatCallback<GetMessagesListPaginatedResponse>
) : Function0<Unit> {
    override fun invoke() {
        service.configuration.logger?.error("PrivatorChatService", "Unable to get messages list | $error")
        callback.onError(Throwable(error.message))
    }
}
