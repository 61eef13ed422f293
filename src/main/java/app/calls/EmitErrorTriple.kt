/*
 * Answers a socket event with an error response through the final Ack found in its arguments.
 */
package app.calls

import io.socket.client.Ack
import app.networking.models.CallbackResponse
import app.networking.models.ResponseError
import app.socket.toJson

class EmitErrorTriple(private val args: Array<Any?>) : (String, String) -> Unit {
    override fun invoke(c: String, m: String) {
        // If no Ack is present, the error is dropped.
        val callback = args.lastOrNull { it is Ack } as? Ack ?: return
        callback.call(CallbackResponse(error = ResponseError(c, m)).toJson())
    }
}
