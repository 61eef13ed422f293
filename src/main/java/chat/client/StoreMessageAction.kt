package chat.client

import app.chat.db.ChatDbChannel
import app.chat.db.ChatDbMessage
import chat2.IncomingChatMessage
import chat2.NotificationIncomingChatMessage

/**
 * The action to notify an incoming message
 *
 * @property storedMessage the stored chat message
 * @property chat the chat the message is coming from
 * @property messageDraft the draft of the message received
 * @property controller the controller
 * @property chatId the chat id to add the message to
 * @property logger the logger to log events on
 *
 * @suppress
 */
internal class StoreMessageAction(private val storedMessage: ChatDbMessage,
                                 private val chat: ChatDbChannel?,
                                 private val messageDraft: NotificationIncomingChatMessage,
                                 private val controller: ChatClient,
                                 private val chatId: String,
                                 private val logger: ChannelListener) : () -> Unit {

    override fun invoke() {
        with(controller) {
            // pending_id is -1 when the stored message has no timestamp. Throws if chat or id is
            // null.
            val incoming = IncomingChatMessage(
                id = storedMessage.timestamp?.toLong() ?: -1L,
                channelId = chat!!.localId,
                channelName = chat.name ?: "",
                participantsAlias = messageDraft.participants,
                receiver = id!!,
                author = storedMessage.sid,
                messageBody = storedMessage.author,
            )
            // Previous messages are reloaded only when this chat is the pending one. The listener
            // is notified in either case.
            if (pendingAlias == chatId) chatManager?.loadPreviousMessages()
            logger.onChannelMessage(incoming)
        }
    }

}
