/*
 * Returns a value through the Ack found in a socket event's arguments.
 */
package app.calls

import io.socket.client.Ack
import app.networking.models.CallbackResponse
import app.socket.toJson

class EmitValueArgs(private val args: Array<Any?>) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        // Later Acks take precedence over earlier ones.
        val callback = args.lastOrNull { it is Ack } as? Ack ?: return
        callback.call(CallbackResponse(data = value).toJson())
    }
}
