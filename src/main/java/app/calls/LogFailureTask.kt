package app.calls

import app.networking.models.ClientParseError
import app.networking.models.ResponseError
import logging.log

private class LogFailureTask(
    private val error: ResponseError,
    private val roomClient: RoomClient,
    private val onError: (String?, String?) -> Unit,
) : () -> Unit {
    /**
     * Logs a [ClientParseError] together with its reason through the
     * configured logger; any other error is passed to [onError].
     */
    override fun invoke() {
        // A parse error is only logged and never reaches onError; with no logger it is dropped.
        if (error is ClientParseError) {
            roomClient.configuration.logger?.log(
                256,
                message = "${error.message} with reason= ${error.reason}",
            )
        } else {
            onError(error.code, error.message)
        }
    }
}
