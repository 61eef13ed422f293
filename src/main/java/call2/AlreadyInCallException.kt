/*
 * Singleton call error whose fixed message says the user is already in another call.
 */
package call2

object AlreadyInCallException : CallException("You are already in another call!")
