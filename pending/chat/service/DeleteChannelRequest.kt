/*
 * Handles the acknowledgement of a delete call. Timeouts, server errors and undecodable responses
 * become DeleteChannelFailure; a response without an error becomes DeleteChannelSuccess. Either
 * task is passed to service.runOnMainThread. The DeleteChannelParams is used only by the success
 * debug log, which names the channel.
 */
package chat.service

import z8.JsonConverter as JsonConfig
import chat.request.DeleteChannelParams
import chat.response.BaseResponse
import chat.response.ErrorReason
import chat.response.ErrorResponse
import chat.response.TimeoutErrorResponse
import app.ack.AckTimeoutError
import app.ack.TimeoutAck
import kotlinx.serialization.decodeFromString

/**
 * Handles the acknowledgement of a delete. 60000L ms (60 seconds) is the wait before TimeoutAck
 * reports an AckTimeoutError.
 */
internal class DeleteChannelRequest(
    private val service: ChatService,
    private val successCallback: ChatCallback<String>,
    private val channelRef: DeleteChannelParams,
    private val errorCallback: ChatCallback<String>
) : TimeoutAck(60000L) {
    /**
     * A first argument of AckTimeoutError ends the method with a timeout failure. Decoding is
     * never attempted in that case.
     */
    override fun onSuccess(vararg args: Any) {
        // the ack timed out before the server answered
        if (args.firstOrNull() is AckTimeoutError) {
            service.runOnMainThread(
                DeleteChannelFailure(
                    service, TimeoutErrorResponse(), errorCallback
                )
            )
            return
        }
        runCatching {
            // The decoded data is a String. It is what the success callback receives, not the id
            // held in channelRef.
            val data = JsonConfig.json.decodeFromString<BaseResponse<String>>(args[0].toString())
            service.runOnMainThread(
                data.error?.let { DeleteChannelFailure(service, it, errorCallback) }
                    ?: DeleteChannelSuccess(service, channelRef, successCallback, data.data)
            )
        }.onFailure { ex ->
            val message = ex.message ?: "Failed to convert response from server"
            // Reached when decoding, or anything earlier in the block, throws. A null exception
            // message falls back to the fixed conversion text.
            service.runOnMainThread(
                DeleteChannelFailure(
                    service, ErrorResponse(message, "", ErrorReason(message, "-1", message, message)), errorCallback
                )
            )
        }
    }

}
