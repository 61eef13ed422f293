/*
 * Acknowledgement that reads the first reply argument as a Response<Boolean> and reports its data
 * through onSuccess, or false through onFailure. A JSONObject or other text is decoded with
 * JsonConverter's serializer, an existing Response is used as it is, and a Map is first turned
 * into JSON. Every failure, a timeout or a thrown error alike, ends in onFailure(false).
 */
package app.calls

import app.ack.AckTimeoutError
import app.ack.TimeoutAck
import app.networking.models.ClientParseError
import app.networking.models.ClientTimeoutError
import app.networking.models.Response
import z8.JsonConverter
import kotlinx.serialization.decodeFromString
import org.json.JSONObject

internal class ParseResponseAckTask(
    private val onFailure: (Boolean) -> Unit,
    private val onSuccess: (Boolean) -> Unit
) : TimeoutAck(15000L) {
    override fun onSuccess(vararg args: Any?) {
        try {
            // An AckTimeoutError result goes straight to onFailure without any parsing.
            if (args.firstOrNull() is AckTimeoutError) {
                ClientTimeoutError()
                onFailure(false)
            } else {
                // Only the first argument is read to choose the decoding path; any later arguments
                // are ignored.
                val responseBool: Response<Boolean> = when {
                    args.isNotEmpty() -> when (args.firstOrNull()) {
                        is JSONObject -> JsonConverter.json.decodeFromString<Response<Boolean>>(
                            args.first().toString()
                        )
                        is Response<*> -> args.firstOrNull() as Response<Boolean>
                        else -> kotlin.runCatching {
                            // Last resort: turns the first argument into JSON text and decodes it. Any
                            // error is rethrown into the catch.
                            JsonConverter.json.decodeFromString<Response<Boolean>>(
                                when (val first = args.first()) {
                                    is Map<*, *> -> JSONObject(first).toString()
                                    else -> first.toString()
                                }
                            )
                        }.getOrThrow()
                    }
                    else -> args as Response<Boolean>
                }

                // Missing data counts as false, so onSuccess(false) can come from a reply with no
                // data as well as from an explicit false.
                onSuccess.invoke(responseBool.data ?: false)
            }
        } catch (e1: Throwable) {
            ClientParseError(reason = e1.message ?: "unknown parse error")
            onFailure(false)
        }
    }
}
