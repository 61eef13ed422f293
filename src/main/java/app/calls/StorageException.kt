/*
 * Declares a final ChatException subtype that carries only its message.
 */
package app.calls

class StorageException(message: String) : ChatException(message)
