package chat.client

import app.channel.ConversationDao
import chat.client2.ChatError
import chat.client2.ResultCallback
import chat.response.GetMessagesListPaginatedResponse
import app.io.thread.IoDispatcher
import logging.log

/**
 * The listener for the downloaded last messages
 *
 * @property dao the dao to query the db
 * @property chatId the chat id to store the messages for
 * @param controller the controller of the chat to load the messages for
 * @param callback the callback for the messages loaded
 * @param onLastUnreadMessage told the downloaded message when another user sent it
 *
 * @suppress
 */
internal class LastMessagesDownloadListener(private val dao: ConversationDao,
                                           private val chatId: String,
                                           private val controller: ChatClient,
                                           private val callback: MessageListener?,
                                           private val onLastUnreadMessage: OnLastUnreadMessageListener?) : ResultCallback<GetMessagesListPaginatedResponse> {

    override fun onSuccess(result: GetMessagesListPaginatedResponse) {
        // Results are handled on the IO dispatcher because DownloadResultAction queries the
        // database.
        IoDispatcher.postToIo(DownloadResultAction(dao, chatId, result, controller, callback, onLastUnreadMessage))
    }

    override fun onError(error: ChatError?) {
        // Errors are only logged; the callback is not notified, so callers receive nothing.
        controller.configuration.logger?.log(4096, message = "ACME CHAT CLIENT | error while downloading last messages for channel $chatId: ${error?.message}")
    }

}
