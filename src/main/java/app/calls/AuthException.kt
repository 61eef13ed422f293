/*
 * Declares a final ChatException subtype that carries only its message.
 */
package app.calls

class AuthException(message: String) : ChatException(message)
