/*
 * Acknowledgement with a timeout that turns its arguments into a timeout error, a decoded JSON
 * value, the first argument or a parse error.
 */
package app.calls

import app.ack.TimeoutAck
import app.ack.AckTimeoutError
import app.networking.models.ClientParseError
import app.networking.models.ClientTimeoutError
import z8.JsonConverter
import kotlinx.serialization.decodeFromString
import org.json.JSONObject

/**
 * Same handling as [ParseArgsTask].
 */
class ParseArgsTaskAlt : TimeoutAck(PARSE_TIMEOUT_MS_ALT) {
    override fun onSuccess(vararg args: Any?) {
        try {
            if (args.firstOrNull() is AckTimeoutError) {
                ClientTimeoutError()
            } else if (args.isNotEmpty()) {
                when {
                    args.firstOrNull() is JSONObject -> {
                        JsonConverter.json.decodeFromString<Any>(args.first().toString())
                    }
                    // Any non-null first argument matches here; a null first argument matches no
                    // branch.
                    args.firstOrNull() is Any -> args.firstOrNull() as Any
                }
            }
        } catch (reason: Throwable) {
            // A failure with no message still gets a reason text.
            ClientParseError(reason = reason.message ?: "unknown parse error")
        }
    }
}

private const val PARSE_TIMEOUT_MS_ALT = 15000L
