/*
 * Maps a server error code to the matching ChatException subclass, carrying the server's message;
 * unknown codes become a plain ChatException.
 */
package app.socket

import app.calls.AuthException
import app.calls.ChatException
import app.calls.ClientException
import app.calls.ProtocolException
import app.calls.ServerException
import app.calls.TermsException
import app.calls.TimeoutException
import app.networking.models.ResponseError

/**
 * A terms_required error must carry terms, because terms!! throws a NullPointerException when they
 * are absent; for example, code sdk_version_unsupported yields an AuthException.
 */
internal fun ResponseError.toSdkError(): ChatException {
    val message: String = message
    return when(code) {
        "access_token_expired" -> TimeoutException(
            message = message
        )
        "access_token_invalid", "access_token_invalid_signature",
            -> ProtocolException(
            message = message
        )
        "app_id_invalid", "authentication_error_invalid_headers",
        "access_token_invalid_user",
            -> ClientException(
            message = message
        )
        "sdk_version_invalid" -> ServerException(
            message = message
        )
        "terms_required" -> TermsException(
            message = message, terms = terms!!
        )
        "sdk_version_unsupported" -> AuthException(
            message = message
        )
        else -> ChatException(
            message = message
        )
    }
}
