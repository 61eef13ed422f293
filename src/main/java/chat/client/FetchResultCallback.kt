package chat.client

import app.chat.db.ChatDbMessage
import app.messaging.Message

/**
 * The action to sync the missing messages
 *
 * @property controller the controller of the chat to load the messages for
 * @property listener the chat to load the messages for
 * @property chatId the chat id to sync messages for
 * @property callback the callback for the messages loaded
 *
 * @suppress
 */
internal class FetchResultCallback(private val controller: ChatClient,
                                  private val listener: Message,
                                  private val chatId: String,
                                  private val callback: MessageListener?) : (ChatDbMessage?) -> Unit {
    /**
     * A null last message is forwarded unchanged, and syncMessages decides how to handle it.
     */
    override fun invoke(lastMessage: ChatDbMessage?) = ChatClient.syncMessages(controller, listener, chatId, lastMessage, null, callback)
}
