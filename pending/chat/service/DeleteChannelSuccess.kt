/*
 * On a successful delete, logs the channel id taken from the request params at debug level. It
 * then passes the string the server returned to the success callback.
 */
package chat.service

import chat.request.DeleteChannelParams

internal class DeleteChannelSuccess(
    private val service: ChatService,
    private val channelId: DeleteChannelParams,
    private val callback: ChatCallback<String>,
    private val channelIdValue: String
) : Function0<Unit> {
    override fun invoke() {
        service.configuration.logger?.debug("PrivatorChatService", "Delete channel successful ${channelId.channelId}")
        callback.onSuccess(channelIdValue)
    }
}
