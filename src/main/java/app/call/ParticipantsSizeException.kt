/*
 * Singleton call error for an invalid participant count, naming the range 1 to 25.
 */
package app.call

object ParticipantsSizeException : CallException("Call participants size invalid.Must be between [1, 25].")
