/*
 * Receives the server acknowledgement for a channel details request and turns it into either
 * ChannelDetailsSuccess or ChannelDetailsFailure. That task is handed to service.runOnMainThread.
 * Timeouts, responses that carry an error and decoding problems all end on the error callback.
 */
package chat.service

import app.chat.model.ChatChannel
import z8.JsonConverter as JsonConfig
import chat.response.BaseResponse
import chat.response.ErrorReason
import chat.response.ErrorResponse
import chat.response.TimeoutErrorResponse
import app.ack.AckTimeoutError
import app.ack.TimeoutAck
import kotlinx.serialization.decodeFromString

internal class ChannelDetailsRequest(
    private val service: ChatService,
    private val successCallback: ChatCallback<ChatChannel>,
    private val errorCallback: ChatCallback<ChatChannel>
) : TimeoutAck(60000L) {
    /**
     * The code treats an AckTimeoutError as the first argument as the 60000 ms TimeoutAck limit
     * running out. Any other first argument is taken as the response text.
     */
    override fun onSuccess(vararg args: Any) {
        // the ack timed out before the server answered
        if (args.firstOrNull() is AckTimeoutError) {
            service.runOnMainThread(
                ChannelDetailsFailure(
                    service, TimeoutErrorResponse(), errorCallback
                )
            )
            return
        }
        // Any exception in this block lands in onFailure below, for example malformed JSON, or an
        // empty args array that makes args[0] throw.
        runCatching {
            val data = JsonConfig.json.decodeFromString<BaseResponse<ChatChannel>>(args[0].toString())
            service.runOnMainThread(
                data.error?.let { ChannelDetailsFailure(service, it, errorCallback) }
                    ?: ChannelDetailsSuccess(service, data.data, successCallback)
            )
        }.onFailure { ex ->
            val message = ex.message ?: "Failed to convert response from server"
            service.runOnMainThread(
                ChannelDetailsFailure(
                    service, ErrorResponse(message, "", ErrorReason(message, "-1", message, message)), errorCallback
                )
            )
        }
    }

}
