/*
 * Declares a final ChatException subtype that carries only its message.
 */
package app.calls

class TimeoutException(message: String) : ChatException(message)
