/*
 * Sends a CallbackResponse carrying only a ResponseError of the given code and message to the
 * event's Ack.
 */
package app.calls

import io.socket.client.Ack
import app.networking.models.CallbackResponse
import app.networking.models.ResponseError
import app.socket.toJson

class EmitQuadError(private val args: Array<Any?>) : (String, String) -> Unit {
    override fun invoke(c: String, m: String) {
        // Nothing happens when no argument is an Ack.
        val callback = args.lastOrNull { it is Ack } as? Ack ?: return
        callback.call(CallbackResponse(error = ResponseError(c, m)).toJson())
    }
}
