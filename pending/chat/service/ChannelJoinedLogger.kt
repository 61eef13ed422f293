/*
 * Writes the given raw string to the error log with a user:channel:joined parse message, when a
 * logger exists.
 */
package chat.service

internal class ChannelJoinedLogger(private val service: ChatService) : Function1<String, Unit> {
    override fun invoke(it: String) {
        service.configuration.logger?.error("PrivatorChatService", "user:channel:joined Unable to parse response: $it")
    }

}
