/*
 * Final RouterException subtype that carries only its message.
 */
package audio.router

class RouteFailedException(message: String) : RouterException(message)
