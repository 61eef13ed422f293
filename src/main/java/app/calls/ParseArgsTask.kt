package app.calls

import app.ack.TimeoutAck
import app.ack.AckTimeoutError
import app.networking.models.ClientParseError
import app.networking.models.ClientTimeoutError
import z8.JsonConverter
import kotlinx.serialization.decodeFromString
import org.json.JSONObject

/**
 * Acknowledgement with a timeout: a timeout marker yields a
 * [ClientTimeoutError], a JSON payload is decoded, and a failure while
 * handling the arguments yields a [ClientParseError]. None of the results
 * are passed on.
 */
class ParseArgsTask : TimeoutAck(PARSE_TIMEOUT_MS) {
    override fun onSuccess(vararg args: Any?) {
        try {
            // The timeout marker is checked first, so a timed-out call never reaches decoding.
            if (args.firstOrNull() is AckTimeoutError) {
                ClientTimeoutError()
            } else if (args.isNotEmpty()) {
                val firstArg = args.firstOrNull()
                when {
                    firstArg is JSONObject -> {
                        // A JSONObject is decoded from its toString text; malformed JSON throws
                        // into the catch below.
                        JsonConverter.json.decodeFromString<Any>(args.first().toString())
                    }
                    // A non-null value passes through as it is; a null first argument matches no
                    // branch.
                    firstArg is Any -> firstArg
                }
            }
        } catch (reason: Throwable) {
            // An exception without a message gets a fixed reason.
            ClientParseError(reason = reason.message ?: "unknown parse error")
        }
    }
}

/**
 * Timeout handed to TimeoutAck: 15000 ms = 15 s.
 */
private const val PARSE_TIMEOUT_MS = 15000L
