/*
 * Client-side ResponseError whose default code and message describe a server timeout.
 */
package app.networking.models

class ClientTimeoutError(
    code: String = "client_request_timeout",
    message: String = "Server did not respond in time"
) : ResponseError(code, message)
