/*
 * Declares a final ChatException subtype that carries only its message.
 */
package app.calls

class ServerException(message: String) : ChatException(message)
