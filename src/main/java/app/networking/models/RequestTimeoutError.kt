package app.networking.models

/**
 * Local timeout of a request whose acknowledgement never arrived.
 */
class RequestTimeoutError(
    code: String = "request_timeout",
    message: String = "Request timed out"
) : ResponseError(code, message)
