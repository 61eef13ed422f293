/*
 * Singleton call error, with a fixed message, for failing to join a call.
 */
package app.call

object JoinCallException : CallException("Unable to join the call.")
