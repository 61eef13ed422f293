/*
 * Acknowledges a socket event with a success response whose data is the given value.
 */
package app.calls

import io.socket.client.Ack
import app.networking.models.CallbackResponse
import app.socket.toJson

class EmitSecondArg(private val args: Array<Any?>) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        // Without an Ack, nothing is sent.
        val callback = args.lastOrNull { it is Ack } as? Ack ?: return
        callback.call(CallbackResponse(data = value).toJson())
    }
}
