/*
 * Base routing error: a Throwable with a message, handed to onRouteFailed.
 */
package audio.router

open class RouterException(message: String) : Throwable(message)
