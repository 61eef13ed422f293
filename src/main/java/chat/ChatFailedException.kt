package chat

/**
 * Thrown when the chat module has failed.
 */
object ChatFailedException :
        ModuleException("The chat module has failed.")
