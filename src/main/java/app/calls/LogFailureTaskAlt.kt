/*
 * Parse errors are only logged with their reason; any other response error goes to onError with
 * its code and message.
 */
package app.calls

import app.networking.models.ClientParseError
import app.networking.models.ResponseError
import logging.log

/**
 * Same handling as [LogFailureTask].
 */
private class LogFailureTaskAlt(
    private val error: ResponseError,
    private val roomClient: RoomClient,
    private val onError: (String?, String?) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val error = error
        if (error is ClientParseError) {
            // With no logger configured, a parse error leaves no trace.
            val log = roomClient.configuration.logger
            log?.log(256, message = "${error.message} with reason= ${error.reason}")
        } else {
            onError(error.code, error.message)
        }
    }
}
