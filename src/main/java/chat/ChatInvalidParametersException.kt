package chat

/**
 * Thrown when the chat is launched with invalid parameters
 */
object ChatInvalidParametersException :
        ModuleException("Chat launched with invalid parameters.")
