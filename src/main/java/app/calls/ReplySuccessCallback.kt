package app.calls

import app.networking.models.CallbackResponse
import app.socket.toJson
import io.socket.client.Ack

/**
 * Replies to the last Ack in args. If args holds none, nothing is sent.
 */
internal class ReplySuccessCallback(private val args: Array<Any?>) : (Any?) -> Unit {
    override fun invoke(data: Any?) {
        (args.lastOrNull { it is Ack } as? Ack)?.call(CallbackResponse(data = data).toJson())
    }
}
