package app.calls

import app.networking.models.ClientParseError
import app.networking.models.ClientTimeoutError
import app.networking.models.Response
import z8.JsonConverter
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import org.json.JSONObject

internal class ParseResponseAckTask(
    private val onFailure: (Boolean) -> Unit,
    private val onSuccess: (Boolean) -> Unit
) : uj.b_2(15000L) {
    override fun a(vararg args: Any?) {
        try {
            // A uj.e_2 result goes straight to onFailure without any parsing.
            if (dn.i_2.z(args) is uj.e_2) {
                ClientTimeoutError()
                onFailure(false)
            } else {
                // An empty args array fails the cast in the outer else branch, so the catch calls
                // onFailure.
                val responseBool: Response<Boolean> = when {
                    args.isNotEmpty() -> when (dn.i_2.z(args)) {
                        is JSONObject -> JsonConverter.json.decodeFromString<Response<Boolean>>(
                            dn.i_2.y(args).toString()
                        )
                        is Response<*> -> dn.i_2.z(args) as Response<Boolean>
                        else -> kotlin.runCatching {
                            // Last resort: re-encodes the whole args array and decodes it. Any
                            // error is rethrown into the catch.
                            JsonConverter.json.decodeFromString<Response<Boolean>>(
                                JsonConverter.json.encodeToString(args)
                            )
                        }.getOrThrow()
                    }
                    else -> args as Response<Boolean>
                }

                // Null data is reported as false, the same value both onFailure calls pass.
                onSuccess(responseBool.data ?: false)
            }
        } catch (e1: Throwable) {
            ClientParseError(cause = e1.message ?: "unknown parse error")
            onFailure(false)
        }
    }
}
