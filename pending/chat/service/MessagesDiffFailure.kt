/*
 * Ends a failed messages diff request. The full ErrorResponse goes to the logger if one exists,
 * but the callback only gets a Throwable built from its message.
 */
package chat.service

import chat.response.ErrorResponse
import chat.response.GetMessagesDiffPaginatedResponse

internal class MessagesDiffFailure(
    private val service: ChatService,
    private val error: ErrorResponse,
    private val callback: ChatCallback<GetMessagesDiffPaginatedResponse>
) : Function0<Unit> {
    override fun invoke() {
        service.configuration.logger?.error("PrivatorChatService", "Unable to get messages diff list | $error")
        callback.onError(Throwable(error.message))
    }
}
