package chat

/**
 * Thrown when an action requires the chat module to be initialized.
 */
object ChatNotInitializedException :
        ModuleException("The chat module has not been initialized.")
