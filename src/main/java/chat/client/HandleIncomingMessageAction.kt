/*
 * Routes an incoming push notification message. Group chats, notifications that do not list this
 * user, and notifications this user sent get a matching log action posted to the lazy executor.
 * Any other notification has its room key derived from the participants. Storage is then asked for
 * the latest timestamp of that channel, and StoreIncomingMessageAction stores the message when the
 * timestamp arrives.
 */
package chat.client

import app.channel.ConversationDao
import app.chat.db.ChatDbChannel
import app.io.thread.IoDispatcher
import chat2.NotificationIncomingChatMessage
import com.privator.android_chat_sdk.persistence.PrivatorChatDatabase
import com.calmevo.collaboration_suite_utils.ContextRetainer
import logging.log

/**
 * The action to parse notification and store incoming message if needed
 *
 * @property controller the controller
 * @property logger the logger to log events on
 *
 * @suppress
 */
internal class HandleIncomingMessageAction(private val controller: ChatClient,
                                          private val logger: ChannelListener) : (NotificationIncomingChatMessage) -> Unit {

    override fun invoke(incomingMessage: NotificationIncomingChatMessage) {

        val action = when {
            // Checked first, so more than two participants is rejected even when the user is among
            // them.
            incomingMessage.participants.size > 2 -> LogGroupUnsupportedAction(logger)
            incomingMessage.participants.contains(controller.id!!).not() || incomingMessage.sender_id == controller.id!! -> {
                controller.configuration.logger?.log(4096, message = "Notification is not valid for the user=${controller.id}")
                LogInvalidNotificationAction(logger)
            }
            else -> {
                // Throws when the database or its dao cannot be obtained.
                val dao: ConversationDao = PrivatorChatDatabase.getDatabase(ContextRetainer.context)?.getConversationDao()!!
                controller.storage?.createRoomKey(incomingMessage.participants)?.let { chatId ->
                    controller.storage!!.getLatestTimestamp(
                        ChatDbChannel(chatId, false, "").apply { serverId = incomingMessage.channel_id },
                        StoreIncomingMessageAction(dao, chatId, controller, logger, incomingMessage),
                    )
                }
                // Returning skips the posting below, because storing continues from the timestamp
                // callback instead.
                return
            }
        }
        IoDispatcher.postToLazyExecutor(action)
    }
}
