package chat.client

import app.channel.ConversationDao
import app.messaging.Message

/**
 * The action to retrieve the last message for a given chat
 *
 * @property dao the dao to query the db
 * @property chatId the chat id to fetch the message for
 * @property controller the controller of the chat to load the messages for
 * @property listener the chat to load the messages for
 * @property callback the callback for the messages loaded
 *
 * @suppress
 */
internal class FetchAction(private val dao: ConversationDao,
                          private val chatId: String,
                          private val controller: ChatClient,
                          private val listener: Message,
                          private val callback: MessageListener?) : () -> Unit {
    override fun invoke() {
        // Skips silently when the conversation is missing, has no id, or there is no session. The
        // id must parse as a Long, or toLong throws.
        dao.getConversationById(chatId)?.id?.let { id ->
            controller.session?.getMessageAt(id.toLong(), FetchResultCallback(controller, listener, chatId, callback))
        }
    }
}
