/*
 * Handles the acknowledgement for a paginated messages list and chooses between MessagesSuccess
 * and MessagesFailure. The chosen task goes to service.runOnMainThread. The timeout branch returns
 * early, so no decoding is attempted after a timeout.
 */
package chat.service

import z8.JsonConverter as JsonConfig
import chat.response.BaseResponse
import chat.response.ErrorReason
import chat.response.ErrorResponse
import chat.response.GetMessagesListPaginatedResponse
import chat.response.TimeoutErrorResponse
import app.ack.AckTimeoutError
import app.ack.TimeoutAck
import kotlinx.serialization.decodeFromString

internal class MessagesRequest(
    private val service: ChatService,
    private val successCallback: ChatCallback<GetMessagesListPaginatedResponse>,
    private val errorCallback: ChatCallback<GetMessagesListPaginatedResponse>
) : TimeoutAck(60000L) {
    /**
     * For example, an AckTimeoutError argument yields MessagesFailure with a TimeoutErrorResponse.
     * A decoded response whose error is null yields MessagesSuccess with its data.
     */
    override fun onSuccess(vararg args: Any) {
        // the ack timed out before the server answered
        if (args.firstOrNull() is AckTimeoutError) {
            service.runOnMainThread(
                MessagesFailure(
                    service, TimeoutErrorResponse(), errorCallback
                )
            )
            return
        }
        runCatching {
            val data = JsonConfig.json.decodeFromString<BaseResponse<GetMessagesListPaginatedResponse>>(args[0].toString())
            service.runOnMainThread(
                data.error?.let { MessagesFailure(service, it, errorCallback) }
                    ?: MessagesSuccess(service, data.data, successCallback)
            )
        }.onFailure { ex ->
            val message = ex.message ?: "Failed to convert response from server"
            // A null exception message is replaced by the fixed conversion text before the error
            // response is built.
            service.runOnMainThread(
                MessagesFailure(
                    service, ErrorResponse(message, "", ErrorReason(message, "-1", message, message)), errorCallback
                )
            )
        }
    }

}
