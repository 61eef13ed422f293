/*
 * Wraps any value as CallbackResponse data and sends its JSON to the event's Ack.
 */
package app.calls

import io.socket.client.Ack
import app.networking.models.CallbackResponse
import app.socket.toJson

class EmitQuadArg(private val args: Array<Any?>) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        // Last Ack wins.
        val callback = args.lastOrNull { it is Ack } as? Ack ?: return
        callback.call(CallbackResponse(data = value).toJson())
    }
}
