/*
 * Keeps a room client's socket session and access token in step with the server. On construction
 * it registers socket handlers. A connected event decodes the user and company, reports them
 * through the client and re-arms the expiry handler. An expiry event marks the token expired and
 * reports a TimeoutException, and an about-to-expire event reports the new expiry time.
 * updateAccessToken sends a new token with a 15-second acknowledgement and reports timeouts and
 * decoding failures to both the client's onError and the caller's error callback.
 */
package app.socket

import app.ack.AckTimeoutError
import app.ack.TimeoutAck
import app.calls.RoomClient
import app.calls.TimeoutException
import logging.PriorityLogger
import app.networking.models.AuthIsAboutToExpire
import app.networking.models.AuthRequest
import app.networking.models.AuthResponse
import app.networking.models.CallbackResponse
import app.networking.models.ClientParseError
import app.networking.models.RequestTimeoutError
import app.networking.models.ResponseError
import z8.json
import io.socket.client.Ack
import java.time.Instant
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import org.json.JSONObject
import java.util.Date

/**
 * Holds no socket of its own: every handler and emit goes through channel.currentSocket as it is
 * at that moment, so handlers attach only if a socket exists at construction.
 */
internal class AccessTokenManager(
    private val logger: PriorityLogger?,
    private val channel: RoomClient
) {
    /**
     * Cleared on every connected event and set when the expiry event arrives.
     */
    private var tokenExpired = false
    init {
        // Each handler body runs inside runCatching, so a decoding or cast failure skips the
        // client notification instead of escaping into the socket library.
        channel.currentSocket?.on("switchboard:connected") { args ->
            runCatching {
                // A JSONObject first argument is decoded from its text, and an AuthResponse
                // instance is used as it is. Any other argument list is re-encoded as a JSON array
                // and decoded as a whole.
                val response: AuthResponse = when {
                    args.isEmpty() -> args as AuthResponse
                    args.firstOrNull() is JSONObject ->
                        json.decodeFromString<AuthResponse>(args.first().toString())
                    args.firstOrNull() is AuthResponse -> args.firstOrNull() as AuthResponse
                    else -> runCatching {
                        json.decodeFromString<AuthResponse>(json.encodeToString<Array<Any?>>(args))
                    }.getOrElse { throw it }
                }
                // acknowledgement callbacks for this event, not invoked by the handler
                val sendResult: (Any?) -> Unit = { result ->
                    val callback = args.lastOrNull { it is Ack }
                    (callback as? Ack)?.call(
                        CallbackResponse(result).toJson()
                    )
                }
                val sendError: (String, String) -> Unit = { c, m ->
                    val callback = args.lastOrNull { it is Ack }
                    (callback as? Ack)?.call(
                        CallbackResponse(error = ResponseError(c, m)).toJson()
                    )
                }
                channel.client.onSessionChanged(
                    response.user,
                    response.company
                )
                // Removing before adding stops repeated connected events from stacking expiry
                // handlers; off also drops any other listener on that event.
                channel.currentSocket?.off("switchboard:access_token:expired")
                tokenExpired = false
                // Registered only after a connected payload decoded and the session was reported.
                channel.currentSocket?.on("switchboard:access_token:expired") { args ->
                    runCatching {
                        if (args.isNotEmpty()) {
                            if (args.firstOrNull() is JSONObject) {
                                json.decodeFromString<Any?>(args.first().toString())
                            } else {
                                args.firstOrNull()
                            }
                        }
                        // acknowledgement callbacks for this event, not invoked by the handler
                        val sendResult: (Any?) -> Unit = { result ->
                            val callback = args.lastOrNull { it is Ack }
                            (callback as? Ack)?.call(
                                CallbackResponse(result).toJson()
                            )
                        }
                        val sendError: (String, String) -> Unit = { c, m ->
                            val callback = args.lastOrNull { it is Ack }
                            (callback as? Ack)?.call(
                                CallbackResponse(error = ResponseError(c, m)).toJson()
                            )
                        }
                        // Set before the client is told, and reported as a TimeoutException rather
                        // than as a decoded server error.
                        tokenExpired = true
                        channel.client.onError(
                            TimeoutException("Credentials expired")
                        )
                    }
                }
            }
        }
        channel.currentSocket?.on("switchboard:access_token:is_about_to_expire") { args ->
            runCatching {
                val auth: AuthIsAboutToExpire = when {
                    args.isEmpty() -> args as AuthIsAboutToExpire
                    args.firstOrNull() is JSONObject ->
                        json.decodeFromString<AuthIsAboutToExpire>(args.first().toString())
                    args.firstOrNull() is AuthIsAboutToExpire -> args.firstOrNull() as AuthIsAboutToExpire
                    else -> runCatching {
                        json.decodeFromString<AuthIsAboutToExpire>(json.encodeToString<Array<Any?>>(args))
                    }.getOrElse { throw it }
                }
                // acknowledgement callbacks for this event, not invoked by the handler
                val sendResult: (Any?) -> Unit = { result ->
                    val callback = args.lastOrNull { it is Ack }
                    (callback as? Ack)?.call(
                        CallbackResponse(result).toJson()
                    )
                }
                val sendError: (String, String) -> Unit = { c, m ->
                    val callback = args.lastOrNull { it is Ack }
                    (callback as? Ack)?.call(
                        CallbackResponse(error = ResponseError(c, m)).toJson()
                    )
                }
                // expiresAt must be an ISO-8601 instant such as one ending in Z; anything else
                // makes Instant.parse throw, and runCatching then drops the update.
                channel.client.onTimeUpdated(
                    Date(Instant.parse(auth.expiresAt).toEpochMilli())
                )
            }
        }
    }

    /**
     * The outcome arrives later through the acknowledgement; with no current socket nothing is
     * emitted and neither callback runs.
     */
    fun updateAccessToken(
        accessToken: String,
        success: () -> Unit,
        error: (String) -> Unit
    ) {
        // The payload is the AuthRequest passed through toJson, which yields a JSONObject or falls
        // back to the value itself.
        channel.currentSocket?.emit(
            "switchboard:access_token:update",
            AuthRequest(accessToken).toJson(),
            object : TimeoutAck(15000L) { // default timeout 15 seconds
                override fun onSuccess(vararg args: Any?) {
                    try {
                        // A first argument of type AckTimeoutError becomes RequestTimeoutError: the client
                        // is told first, then error gets the same message, and decoding is
                        // skipped.
                        if (args.firstOrNull() is AckTimeoutError) {
                            val timeoutError: ResponseError = RequestTimeoutError()
                            channel.client.onError(
                                error = timeoutError.toSdkError()
                            )
                            error(
                                timeoutError.message
                            )
                            return
                        }
                        if (args.isNotEmpty()) {
                            if (args.firstOrNull() is JSONObject) {
                                json.decodeFromString<Any?>(args.first().toString())
                            } else {
                                args.firstOrNull()
                            }
                        }
                        // Reached only after the timeout check and the decode attempt pass; an
                        // exception thrown by success itself is also caught below and reported as
                        // a parse error.
                        success()
                    } catch (e: Throwable) {
                        // Any Throwable lands here, with a placeholder reason when its message is
                        // null.
                        val parseError: ResponseError = ClientParseError(reason = e.message ?: "unknown parse error")
                        // As in the timeout branch, the client hears the error before the caller's
                        // error callback gets its message.
                        channel.client.onError(
                            error = parseError.toSdkError()
                        )
                        error(
                            parseError.message
                        )
                    }
                }
            }
        )
    }
}
