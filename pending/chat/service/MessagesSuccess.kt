/*
 * Completes a messages list request. It writes the paginated response to the debug log when a
 * logger is set, then hands it to the success callback.
 */
package chat.service

import chat.response.GetMessagesListPaginatedResponse

internal class MessagesSuccess(
    private val service: ChatService,
    private val messages: GetMessagesListPaginatedResponse,
    private val callback: ChatCallback<GetMessagesListPaginatedResponse>
) : Function0<Unit> {
    override fun invoke() {
        service.configuration.logger?.debug("PrivatorChatService", "Get messages successful $messages")
        callback.onSuccess(messages)
    }
}
