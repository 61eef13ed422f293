/*
 * Turns the acknowledgement of a create-channel call into an AddChannelSuccess or
 * AddChannelFailure task and runs it through service.runOnMainThread. The response is decoded with
 * a nullable ChatChannel. So a response with no error and no channel still reaches
 * AddChannelSuccess, holding null.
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

/**
 * Acknowledgement handler for channel creation. TimeoutAck(60000L) waits 60 seconds for the server
 * before an AckTimeoutError arrives.
 */
internal class CreateChannelRequest(
    private val service: ChatService,
    private val successCallback: ChatCallback<ChatChannel>,
    private val errorCallback: ChatCallback<ChatChannel>
) : TimeoutAck(60000L) {
    /**
     * If the first argument is an AckTimeoutError, the method stops early with a
     * TimeoutErrorResponse. Otherwise args[0] is converted with toString and decoded as JSON.
     */
    override fun onSuccess(vararg args: Any) {
        // the ack timed out before the server answered
        if (args.firstOrNull() is AckTimeoutError) {
            service.runOnMainThread(
                AddChannelFailure(
                    service, TimeoutErrorResponse(), errorCallback
                )
            )
            return
        }
        runCatching {
            val data = JsonConfig.json.decodeFromString<BaseResponse<ChatChannel?>>(args[0].toString())
            // The elvis operator picks the branch. A non-null error builds AddChannelFailure; only
            // a null error falls through to the success task.
            service.runOnMainThread(
                data.error?.let { AddChannelFailure(service, it, errorCallback) }
                    ?: AddChannelSuccess(data.data, service, successCallback)
            )
        }.onFailure { ex ->
            val message = ex.message ?: "Failed to convert response from server"
            // Decoding errors and an empty args array both end here. The exception message, or the
            // fixed text when it is null, fills each message field.
            service.runOnMainThread(
                AddChannelFailure(
                    service, ErrorResponse(message, "", ErrorReason(message, "-1", message, message)), errorCallback
                )
            )
        }
    }

}
