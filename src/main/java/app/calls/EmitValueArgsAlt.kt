/*
 * Passes a value back as the data of a CallbackResponse via the event's Ack.
 */
package app.calls

import io.socket.client.Ack
import app.networking.models.CallbackResponse
import app.socket.toJson

class EmitValueArgsAlt(private val args: Array<Any?>) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        // Missing Ack means no reply.
        val callback = args.lastOrNull { it is Ack } as? Ack ?: return
        callback.call(CallbackResponse(data = value).toJson())
    }
}
