package socket.auth

/** An [Exception] thrown when decoding the token failed */
class TokenDecodeException internal constructor() :
  SocketAuthException("Error in decoding the token.")
