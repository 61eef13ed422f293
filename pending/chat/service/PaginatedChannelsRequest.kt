/*
 * Receives the acknowledgement for a paginated channel list and decodes it into a response of type
 * GetChannelsPaginatedResponse. Depending on the outcome it schedules PaginatedChannelsSuccess or
 * PaginatedChannelsFailure via service.runOnMainThread. Timeouts, server errors and exceptions
 * during decoding all go to the error callback.
 */
package chat.service

import z8.JsonConverter as JsonConfig
import chat.response.BaseResponse
import chat.response.ErrorReason
import chat.response.ErrorResponse
import chat.response.GetChannelsPaginatedResponse
import chat.response.TimeoutErrorResponse
import app.ack.AckTimeoutError
import app.ack.TimeoutAck
import kotlinx.serialization.decodeFromString

internal class PaginatedChannelsRequest(
    private val service: ChatService,
    private val successCallback: ChatCallback<GetChannelsPaginatedResponse>,
    private val errorCallback: ChatCallback<GetChannelsPaginatedResponse>
) : TimeoutAck(60000L) {
    /**
     * An AckTimeoutError as the first argument means no response arrived. The method reports a
     * TimeoutErrorResponse and returns.
     */
    override fun onSuccess(vararg args: Any) {
        // the ack timed out before the server answered
        if (args.firstOrNull() is AckTimeoutError) {
            service.runOnMainThread(
                PaginatedChannelsFailure(
                    service, TimeoutErrorResponse(), errorCallback
                )
            )
            return
        }
        runCatching {
            val data = JsonConfig.json.decodeFromString<BaseResponse<GetChannelsPaginatedResponse>>(args[0].toString())
            // A non-null error in the decoded response selects the failure task; only a null error
            // leads to the success task with the decoded page.
            service.runOnMainThread(
                data.error?.let { PaginatedChannelsFailure(service, it, errorCallback) }
                    ?: PaginatedChannelsSuccess(service, data.data, successCallback)
            )
        }.onFailure { ex ->
            val message = ex.message ?: "Failed to convert response from server"
            service.runOnMainThread(
                PaginatedChannelsFailure(
                    service, ErrorResponse(message, "", ErrorReason(message, "-1", message, message)), errorCallback
                )
            )
        }
    }

}
