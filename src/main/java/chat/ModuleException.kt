package chat

/**
 * Thrown when an invalid action in accessing the chat module is detected.
 */
open class ModuleException(reason: String) : Exception(reason)
