package socket.auth

/** An [Exception] representing that the chat token has expired. */
class TokenExpiredException internal constructor() : SocketAuthException("Chat token has expired!")
