/*
 * Sends a value as response data to a socket event's Ack.
 */
package app.calls

import io.socket.client.Ack
import app.networking.models.CallbackResponse
import app.socket.toJson

class EmitFirstArg(private val args: Array<Any?>) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        // Returns quietly if there is no Ack.
        val callback = args.lastOrNull { it is Ack } as? Ack ?: return
        callback.call(CallbackResponse(data = value).toJson())
    }
}
