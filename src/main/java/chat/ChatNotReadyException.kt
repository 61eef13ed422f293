package chat

/**
 * Thrown when the chat is not ready to be loaded.
 */
object ChatNotReadyException :
        ModuleException("The chat is not ready to be loaded.")
