package socket.auth

/** An [Exception] representing that the user is not authorized to use the system */
class UnauthorizedUserException internal constructor() :
  SocketAuthException("User is not authorized to use the system.")
