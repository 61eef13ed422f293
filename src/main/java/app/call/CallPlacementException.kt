/*
 * Singleton call error, with a fixed message, for a call that cannot be placed.
 */
package app.call

object CallPlacementException : CallException("This call cannot be placed. An error has occurred.")
