package socket.auth

/** An [Exception] to represent an Auth related problem when connecting a socket. */
open class SocketAuthException : Exception {
  /**
   * The code does not change the message; every code gives the same generic text.
   */
  internal constructor(code: Byte) : this("Could not authenticate the socket.")

  internal constructor(reason: String) : super(reason)
}
