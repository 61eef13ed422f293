/*
 * Handles one page of a paginated message diff for a chat, appending each message to a list held
 * in messagesRef so that pages add up across calls. A full page hands that list to
 * ChatClient.syncMessages to fetch more. A shorter page ends the loop: messages the session has
 * not stored are saved, then other users' messages go to the listener. Errors are only logged.
 */
package chat.client

import app.channel.ConversationDao
import app.chat.db.ChatDbMessage
import app.io.thread.IoDispatcher
import app.messaging.Message
import chat.client2.ChatError
import chat.client2.ResultCallback
import chat.response.GetMessagesDiffPaginatedResponse
import chat2.toIncomingChatMessage
import kotlin.jvm.internal.Ref
import logging.log

internal class LastMessagesCallback(
    private val chatClient: ChatClient,
    private val chatId: String,
    private val channelRepository: ConversationDao,
    private val messagesRef: Ref.ObjectRef<MutableList<ChatDbMessage>>,
    private val notifier: Message,
    private val listener: MessageListener?
) : ResultCallback<GetMessagesDiffPaginatedResponse> {

    override fun onSuccess(afterMessages: GetMessagesDiffPaginatedResponse) {

        IoDispatcher.postToIo {
            // If no conversation matches chatId, the page is dropped and nothing is saved or
            // reported.
            channelRepository.getConversationById(chatId)?.let { channel ->
                afterMessages.messages.forEach { message ->
                    val dbMessage = ChatDbMessage(message).apply {
                        sortIndex = channel.id!!
                    }
                    // The same list is passed on to syncMessages, so earlier pages stay in it and
                    // are saved together at the end.
                    messagesRef.element.add(dbMessage)
                }

                // Fewer than 50 messages in this page means no further page is requested: store and
                // notify.
                if (afterMessages.messages.size in 0..49) {
                    IoDispatcher.postToIo {
                        // keep only messages the session has not stored yet
                        val newMessages = messagesRef
                            .element
                            .filter { chatClient.session?.isMessageStored(it) != true }

                        // With no session, nothing is saved and the listener is never called.
                        chatClient.session?.saveMessages(
                            newMessages,
                            callback = {
                                IoDispatcher.postToLazyExecutor {
                                    // Notification waits for the save callback and then happens
                                    // only if shouldNotify allows it for this channel's localId.
                                    if (ChatClient.shouldNotify(chatClient, channel.localId)) {

                                        newMessages.forEachIndexed { _, dbMessage ->
                                            // skip messages sent by the current user
                                            if (dbMessage.sid != chatClient.id!!) {
                                                listener?.onMessage(
                                                    dbMessage.toIncomingChatMessage(
                                                        chatId,
                                                        chatClient.id!!,
                                                        channel
                                                    )
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        )
                    }
                } else {
                    // Reached only when this page held 50 or more messages, so the list is
                    // non-empty and last() cannot throw. For example, a page of 50 continues and a
                    // page of 12 stops.
                    ChatClient.syncMessages(
                        chatClient,
                        notifier,
                        chatId,
                        messagesRef.element.last(),
                        messagesRef.element,
                        listener
                    )
                }
            }
        }
    }

    /**
     * Nothing is saved on failure, so messages gathered from earlier pages are not stored by this
     * callback.
     */
    override fun onError(error: ChatError?) {
        chatClient.configuration.logger?.log(
            4096,
            message = "ACME CHAT CLIENT | error while downloading last messages for channel $chatId: ${error?.message}"
        )
    }
}
