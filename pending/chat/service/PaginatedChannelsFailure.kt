/*
 * Reports a failed channel page request. It logs the whole ErrorResponse if the service has a
 * logger, then calls onError with a Throwable built from the message.
 */
package chat.service

import chat.response.ErrorResponse
import chat.response.GetChannelsPaginatedResponse

internal class PaginatedChannelsFailure(
    private val service: ChatService,
    private val error: ErrorResponse,
    private val callback: ChatCallback<GetChannelsPaginatedResponse>
) : Function0<Unit> {
    override fun invoke() {
        service.configuration.logger?.error("PrivatorChatService", "Unable to fetch paginated channels | $error")
        callback.onError(Throwable(error.message))
    }
}
