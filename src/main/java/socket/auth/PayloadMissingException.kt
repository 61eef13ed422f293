package socket.auth

/** An [Exception] thrown when the payload is missing when trying to connect a socket */
class PayloadMissingException internal constructor() :
  SocketAuthException("Payload missing when trying to connect.")
