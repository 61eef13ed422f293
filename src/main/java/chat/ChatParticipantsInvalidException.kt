package chat

/**
 * Thrown when the chat participants size is invalid
 */
object ChatParticipantsInvalidException :
        ModuleException("Chat participants size invalid.Must be between [2,2].")
