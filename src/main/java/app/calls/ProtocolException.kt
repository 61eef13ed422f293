/*
 * Declares a final ChatException subtype that carries only its message.
 */
package app.calls

class ProtocolException(message: String) : ChatException(message)
