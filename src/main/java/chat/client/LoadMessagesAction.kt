package chat.client

import app.channel.ConversationDao
import app.messaging.Message
import com.privator.android_chat_sdk.persistence.PrivatorChatDatabase
import com.calmevo.collaboration_suite_utils.ContextRetainer

/**
 * The action to load previous and pending messages for a given chat
 *
 * @property controller the controller of the chat to load the messages for
 * @property listener the chat to load the messages for
 * @property callback the callback for the messages loaded
 *
 * @suppress
 */
private class LoadMessagesAction(private val controller: ChatClient,
                                 private val listener: Message,
                                 private val callback: MessageListener?) : () -> Unit {
    override fun invoke() {
        // Throws if the database or its conversation DAO is unavailable, before any channel lookup
        // happens.
        val dao: ConversationDao = PrivatorChatDatabase.getDatabase(ContextRetainer.context)?.getConversationDao()!!
        // Nothing is joined when config is null or no channel id exists for the message.
        controller.storage?.getChannelId(listener)?.let { chatId ->
            controller.storage?.joinChannel(listener, FetchAction(dao, chatId, controller, listener, callback))
        }
    }
}
