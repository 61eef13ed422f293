package app.calls

/**
 * A connection refused because of what the client sent: app id, headers or user.
 */
class ClientException(message: String) : ChatException(message)
