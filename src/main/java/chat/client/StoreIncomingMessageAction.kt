package chat.client

import app.chat.db.ChatDbMessage
import app.channel.ConversationDao
import app.util.DateFormatter
import chat2.NotificationIncomingChatMessage
import com.privator.android_chat_sdk.utils.ForegroundBackgroundOperationsDispatcher
import org.json.JSONObject

/**
 * The action to store an incoming message
 *
 * @property dao the dao to query the db
 * @property chatId the chat id to add the message to
 * @property controller the controller
 * @property logger the logger to log events on
 * @property messageDraft the message to add
 *
 * @suppress
 */
internal class StoreIncomingMessageAction(private val dao: ConversationDao,
                                         private val chatId: String,
                                         private val controller: ChatClient,
                                         private val logger: ChannelListener,
                                         private val messageDraft: NotificationIncomingChatMessage) : (Long) -> Unit {

    override fun invoke(timestamp: Long) {
        val channel = dao.getConversationById(chatId)
        val message = ChatDbMessage().apply {
            sid = messageDraft.sender_id
            // Throws if the conversation is missing or has no id.
            sortIndex = channel!!.id!!
            messageId = messageDraft.message_id
            type = "text"
            createdAt = DateFormatter.parseTimestamp(messageDraft.created_at)
            // Falls back to the current time when the notification carries no update time.
            updatedAt = messageDraft.updated_at?.let { DateFormatter.parseTimestamp(it) } ?: System.currentTimeMillis()
            json = JSONObject().toString()
            author = messageDraft.message_body
            pending = false
        }
        // Duplicates are only logged; they are never saved or notified again.
        if (controller.session?.isMessageStored(message) == true) logger.onChannel("Message already stored on database!")
        else {
            val action = StoreMessageLauncher(message, channel, messageDraft, controller, chatId, logger)
            when {
                // Notifies at once only in the foreground, while the chat is not paused and this
                // room is pending. Otherwise the message is saved first and notified afterwards.
                ForegroundBackgroundOperationsDispatcher.isForeground() &&
                        controller.chatManager?.paused == false &&
                        controller.pendingAlias == controller.storage?.createRoomKey(messageDraft.participants) -> action()
                else -> controller.session?.saveMessage(message, RunAction(action))
            }
        }
    }
}
