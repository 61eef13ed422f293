package chat.client2

/**
 * An error reported to chat client callers; wraps the failure of the chat service request.
 */
class ChatError(val cause: Throwable) {

    val message: String?
        get() = cause.message

    /**
     * The failure's message, or its type when it carries none.
     */
    val description: String
        get() = cause.message ?: cause.javaClass.simpleName
}
