package chat.client

import app.chat.db.ChatDbChannel
import app.chat.db.ChatDbMessage
import app.io.thread.IoDispatcher
import chat2.NotificationIncomingChatMessage

/**
 * The action to post the notification of an incoming message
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
internal class StoreMessageLauncher(private val storedMessage: ChatDbMessage,
                                   private val chat: ChatDbChannel?,
                                   private val messageDraft: NotificationIncomingChatMessage,
                                   private val controller: ChatClient,
                                   private val chatId: String,
                                   private val logger: ChannelListener) : () -> Unit {

    /**
     * Posts the notification to the lazy executor rather than running it here. Chat may be null,
     * but StoreMessageAction requires it.
     */
    override fun invoke() = IoDispatcher.postToLazyExecutor(StoreMessageAction(storedMessage, chat, messageDraft, controller, chatId, logger))

}
