package app.calls

import app.networking.models.CallbackResponse
import app.networking.models.ResponseError
import app.socket.toJson
import io.socket.client.Ack

/**
 * Sends code and message as CallbackResponse.error to the last Ack in args, if any.
 */
internal class ConnectErrorCallback(private val args: Array<Any?>): (String, String) -> Unit {
    override fun invoke(code: String, message: String) {
        (args.lastOrNull { it is Ack } as? Ack)?.call(CallbackResponse(error = ResponseError(code = code, message = message)).toJson())

    }
}
