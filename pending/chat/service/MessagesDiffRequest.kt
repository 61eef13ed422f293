/*
 * Converts the acknowledgement of a messages diff request into MessagesDiffSuccess or
 * MessagesDiffFailure and schedules it with service.runOnMainThread. Three cases reach the error
 * callback: an AckTimeoutError first argument, a decoded response that carries an error, and any
 * exception while decoding or scheduling.
 */
package chat.service

import z8.JsonConverter as JsonConfig
import chat.response.BaseResponse
import chat.response.ErrorReason
import chat.response.ErrorResponse
import chat.response.GetMessagesDiffPaginatedResponse
import chat.response.TimeoutErrorResponse
import app.ack.AckTimeoutError
import app.ack.TimeoutAck
import kotlinx.serialization.decodeFromString

/**
 * Acknowledgement handler for a messages diff page. 60000L ms means 60 seconds before TimeoutAck
 * reports an AckTimeoutError.
 */
internal class MessagesDiffRequest(
    private val service: ChatService,
    private val successCallback: ChatCallback<GetMessagesDiffPaginatedResponse>,
    private val errorCallback: ChatCallback<GetMessagesDiffPaginatedResponse>
) : TimeoutAck(60000L) {
    /**
     * Only the first argument is examined; any further arguments are ignored.
     */
    override fun onSuccess(vararg args: Any) {
        // the ack timed out before the server answered
        if (args.firstOrNull() is AckTimeoutError) {
            service.runOnMainThread(
                MessagesDiffFailure(
                    service, TimeoutErrorResponse(), errorCallback
                )
            )
            return
        }
        runCatching {
            // The argument is converted with toString before decoding, so a non-string payload is
            // decoded from its string form.
            val data = JsonConfig.json.decodeFromString<BaseResponse<GetMessagesDiffPaginatedResponse>>(args[0].toString())
            service.runOnMainThread(
                data.error?.let { MessagesDiffFailure(service, it, errorCallback) }
                    ?: MessagesDiffSuccess(service, data.data, successCallback)
            )
        }.onFailure { ex ->
            val message = ex.message ?: "Failed to convert response from server"
            // The same text is reused for every message field of the ErrorResponse and ErrorReason
            // built here.
            service.runOnMainThread(
                MessagesDiffFailure(
                    service, ErrorResponse(message, "", ErrorReason(message, "-1", message, message)), errorCallback
                )
            )
        }
    }

}
