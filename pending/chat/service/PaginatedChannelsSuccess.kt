/*
 * Completes a channel page request. The debug log lists only the channel ids, mapped from
 * channels.channels, while the callback receives the full response.
 */
package chat.service

import chat.response.GetChannelsPaginatedResponse

internal class PaginatedChannelsSuccess(
    private val service: ChatService,
    private val channels: GetChannelsPaginatedResponse,
    private val callback: ChatCallback<GetChannelsPaginatedResponse>
) : Function0<Unit> {
    override fun invoke() {
        service.configuration.logger?.debug("PrivatorChatService", "get channels paginated successful ${channels.channels.map { it.channelId }}")
        callback.onSuccess(channels)
    }
}
