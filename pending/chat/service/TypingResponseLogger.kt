/*
 * Writes the given raw string to the error log with a channel:user:is_typing parse message, when a
 * logger exists.
 */
package chat.service

internal class TypingResponseLogger(private val service: ChatService) : Function1<String, Unit> {
    override fun invoke(it: String) {
        service.configuration.logger?.error("PrivatorChatService", "channel:user:is_typing Unable to parse response: $it")
    }
}
