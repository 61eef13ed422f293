package chat.client

import app.chat.db.ChatDbMessage
import app.channel.ConversationDao
import app.io.thread.IoDispatcher
import chat.response.GetMessagesListPaginatedResponse
import chat2.toIncomingChatMessage

/**
 * The action to notify the downloaded last message
 *
 * @property dao the dao to query the db
 * @property chatId the chat id to store the messages for
 * @property result the messages downloaded
 * @param controller the controller of the chat to load the messages for
 * @param callback the callback for the messages loaded
 * @param onLastUnreadMessage told the downloaded message when another user sent it
 *
 * @suppress
 */
internal class DownloadResultAction(private val dao: ConversationDao,
                                   private val chatId: String,
                                   private val result: GetMessagesListPaginatedResponse,
                                   private val controller: ChatClient,
                                   private val callback: MessageListener?,
                                   private val onLastUnreadMessage: OnLastUnreadMessageListener?) : () -> Unit {

    override fun invoke() {
        // Does nothing if the conversation is missing or the result holds no messages.
        dao.getConversationById(chatId)?.let { channel ->
            result.messages.firstOrNull()?.let { message ->
                if (message.senderId != controller.chatSdkClient!!.getLoggedUser()!!.userId) {
                    val chatMessage = ChatDbMessage(message).apply { sortIndex = channel.id!! }
                    val incoming = chatMessage.toIncomingChatMessage(chatId, controller.id!!, channel)
                    // Database work stays on IO, while the callback is notified from the lazy
                    // executor.
                    IoDispatcher.postToLazyExecutor(NotifyResultAction(incoming, callback))
                    onLastUnreadMessage?.let { IoDispatcher.postToLazyExecutor { it.onLastUnreadMessage(message) } }
                }
            }
        }
    }

}
