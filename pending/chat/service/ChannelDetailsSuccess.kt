/*
 * Delivers a decoded channel to the success callback. Before that it writes the channel to the
 * debug log when the service has a logger.
 */
package chat.service

import app.chat.model.ChatChannel

internal class ChannelDetailsSuccess(
    private val service: ChatService,
    private val channel: ChatChannel,
    private val callback: ChatCallback<ChatChannel>
) : Function0<Unit> {
    override fun invoke() {
        service.configuration.logger?.debug("PrivatorChatService", "Channel details found $channel")
        callback.onSuccess(channel)
    }
}
