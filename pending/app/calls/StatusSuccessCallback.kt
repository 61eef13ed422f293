package app.calls

import app.networking.models.CallbackResponse
import app.socket.toJson

/**
 * Replies to the last uj.a_2 in args. If args holds none, nothing is sent.
 */
internal class StatusSuccessCallback(private val args: Array<Any?>) : (Any?) -> Unit {
    override fun invoke(data: Any?) {
        (args.lastOrNull { it is uj.a_2 } as? uj.a_2)?.a(CallbackResponse(data = data).toJson())
    }
}
