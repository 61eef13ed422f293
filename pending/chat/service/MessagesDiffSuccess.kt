/*
 * Completes a messages diff request. It writes the whole paginated diff to the debug log when a
 * logger exists and passes it unchanged to the callback.
 */
package chat.service

import chat.response.GetMessagesDiffPaginatedResponse

internal class MessagesDiffSuccess(
    private val service: ChatService,
    private val diff: GetMessagesDiffPaginatedResponse,
    private val callback: ChatCallback<GetMessagesDiffPaginatedResponse>
) : Function0<Unit> {
    override fun invoke() {
        service.configuration.logger?.debug("PrivatorChatService", "Get messages diff successful $diff")
        callback.onSuccess(diff)
    }
}
