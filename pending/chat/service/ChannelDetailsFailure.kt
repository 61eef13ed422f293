/*
 * Reports a failed channel details lookup. It logs the whole error response when the service has a
 * logger, then gives the caller a Throwable that carries only the error message.
 */
package chat.service

import app.chat.model.ChatChannel
import chat.response.ErrorResponse

internal class ChannelDetailsFailure(
    private val service: ChatService,
    private val error: ErrorResponse,
    private val callback: ChatCallback<ChatChannel>
) : Function0<Unit> {
    override fun invoke() {
        service.configuration.logger?.error("PrivatorChatService", "Unable to fetch channel details | $error")
        callback.onError(Throwable(error.message))
    }
}
