/*
 * Implements DataSource for one chat channel. Each call becomes a request tagged with this channel
 * id and is passed to a ChatServiceQueries method together with an adapter callback. The adapters
 * forward success values unchanged and wrap any Throwable in ChatError before it reaches the
 * caller's listener. Results reach callers only through these listeners; no method returns data.
 */
package app.messages

import app.chat.model.ChatChannel
import app.chat.model.Message
import app.chat.request2.GetMessageDirection
import app.chat.request2.GetMessagesDiffRequest
import app.chat.request2.GetMessagesRequest
import app.chat.request2.SendMessageRequest
import app.chat.request2.UpdateLastReadMessageRequest
import callbacks.DataSource
import chat.client2.ChatError
import chat.client2.ResultCallback as ResultListener
import chat.response.GetMessagesDiffPaginatedResponse
import chat.response.GetMessagesListPaginatedResponse
import chat.service.ChatServiceQueries

internal class ChannelMessages(
        private val channelId: String,
        private val messageApi: ChatServiceQueries
) : DataSource {

    /**
     * Shared by loadById and loadByName. startingPoint becomes the request anchor, which is null
     * from loadById and a message id from loadByName. The request goes through
     * requestChannelMembers.
     */
    private fun fetchMessages(
            chunkSize: Int,
            startingPoint: String?,
            direction: GetMessageDirection,
            listener: ResultListener<GetMessagesListPaginatedResponse>
    ) {
        val request = GetMessagesRequest(
                channelId = channelId,
                anchor = startingPoint,
                pageSize = chunkSize,
                direction = direction
        )
        messageApi.requestChannelMembers(request, MessageFetchCallback(listener))
    }

    override fun loadById(
            id: Int,
            listener: ResultListener<GetMessagesListPaginatedResponse>
    ) {
        // The id argument serves as the page size, with no anchor and the backwards direction. For
        // example, loadById(20, l) asks for 20 messages going backwards with a null anchor.
        fetchMessages(chunkSize = id, direction = GetMessageDirection.BACKWARDS, listener = listener, startingPoint = null)
    }

    override fun loadByKey(
            dateFrom: String,
            listener: ResultListener<GetMessagesDiffPaginatedResponse>
    ) {
        // The diff request uses a fixed page size of 50 and no anchor, starting from the given
        // dateFrom string, and is sent through requestUserPresence.
        val request = GetMessagesDiffRequest(
                channelId = channelId,
                dateFrom = dateFrom,
                anchor = null,
                pageSize = 50
        )
        messageApi.requestUserPresence(request, MessageHistoryCallback((listener)))
    }

    override fun submit(
            messageRequest: SendMessageRequest,
            listener: ResultListener<Message>
    ) {
        // Sends the message request through requestChannelInfo, and the listener receives the
        // resulting Message.
        messageApi.requestChannelInfo(messageRequest, MessageSentCallback(listener))
    }

    override fun loadByName(
            messageId: String,
            listener: ResultListener<GetMessagesListPaginatedResponse>
    ) {
        // Asks for 50 messages going backwards from the given message id.
        fetchMessages(chunkSize = 50, direction = GetMessageDirection.BACKWARDS, startingPoint = messageId, listener = listener)
    }

    override fun loadStatus(
            lastConsumedMessageId: String,
            listener: ResultListener<ChatChannel>
    ) {
        // Records lastConsumedMessageId as this channel's last read message through requestLogin.
        // The listener receives the resulting ChatChannel.
        val data = UpdateLastReadMessageRequest(
                channelId = channelId,
                messageId = lastConsumedMessageId
        )
        messageApi.requestLogin(data, ConsumedCallback(listener))
    }

    /**
     * Adapts the service callback for message pages to the client ResultCallback. The other three
     * adapters below follow the same pattern for their own result types.
     */
    class MessageFetchCallback(private val listener: ResultListener<GetMessagesListPaginatedResponse>) : chat.service.ResultCallback<GetMessagesListPaginatedResponse> {
        override fun onSuccess(result: GetMessagesListPaginatedResponse) = listener.onSuccess(result)
        /**
         * Every failure reaches the caller as a ChatError built from the original Throwable.
         */
        override fun onError(error: Throwable) = listener.onError(ChatError(error))
    }

    /**
     * Adapter for diff pages returned by loadByKey.
     */
    class MessageHistoryCallback(private val listener: ResultListener<GetMessagesDiffPaginatedResponse>) : chat.service.ResultCallback<GetMessagesDiffPaginatedResponse> {
        override fun onSuccess(result: GetMessagesDiffPaginatedResponse) = listener.onSuccess(result)
        override fun onError(error: Throwable) = listener.onError(ChatError(error))
    }

    /**
     * Adapter for the Message returned by submit.
     */
    class MessageSentCallback(private val listener: ResultListener<Message>) : chat.service.ResultCallback<Message> {
        override fun onSuccess(result: Message) = listener.onSuccess(result)
        override fun onError(error: Throwable) = listener.onError(ChatError(error))
    }

    /**
     * Adapter for the ChatChannel returned by loadStatus.
     */
    class ConsumedCallback(private val listener: ResultListener<ChatChannel>) : chat.service.ResultCallback<ChatChannel> {
        override fun onSuccess(result: ChatChannel) = listener.onSuccess(result)
        override fun onError(error: Throwable) = listener.onError(ChatError(error))
    }
}
