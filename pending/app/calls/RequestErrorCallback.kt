package app.calls

import app.networking.models.CallbackResponse
import app.networking.models.ResponseError
import app.socket.toJson

/**
 * Sends code and message as CallbackResponse.error to the last uj.a_2 in args, if any.
 */
internal class RequestErrorCallback(private val args: Array<Any?>) : (String, String) -> Unit {
    override fun invoke(code: String, message: String) {
        (args.lastOrNull { it is uj.a_2 } as? uj.a_2)?.a(
            CallbackResponse(error = ResponseError(code, message)).toJson()
        )
    }
}
