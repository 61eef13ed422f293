/*
 * Open RouterException subtype with a message, which other classes can extend.
 */
package audio.router

open class RouteRejectedException(message: String) : RouterException(message)
