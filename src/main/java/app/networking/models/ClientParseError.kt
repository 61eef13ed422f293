/*
 * Client-side ResponseError for a server response that could not be parsed, holding a reason.
 */
package app.networking.models

class ClientParseError(
    code: String = "client_parse_error",
    message: String = "Client could not parse correctly a server response",
    val reason: String
) : ResponseError(code, message)
