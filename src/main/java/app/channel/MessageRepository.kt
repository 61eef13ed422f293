package app.channel

import app.chat.db.ChatDbMessage
import app.io.thread.IoDispatcher
import resources.ResourceStrings
import com.privator.android_chat_sdk.persistence.PrivatorChatDatabase
import com.calmevo.collaboration_suite_utils.ContextRetainer
import org.json.JSONObject
import logging.PriorityLogger

/**
 * Reads and writes messages through dao; userId picks which pending_insertion_ key in a message's
 * json is used to find a pending row.
 */
internal class MessageRepository(var userId: String, private val dao: MessageDao, private val logger: PriorityLogger?) {

    /**
     * Tag for [PriorityLogger]
     */
    private val tag = "ACME MESSAGE REPOSITORY"

    /**
     * Delete a specified message in the db
     *
     * @param id the id of the message to delete
     *
     */
    internal fun deleteMessageById(id: Long) = IoDispatcher.postToIo { dao.deleteMessage(id) }

    /**
     * Delete every message of a channel in the db
     *
     * @param channelRef [Long] the channel ref
     */
    internal fun deleteMessages(channelRef: Long) = IoDispatcher.postToIo {
        dao.getMessagesSince(channelRef, Long.MIN_VALUE).forEach { message -> message.timestamp?.let { dao.deleteMessage(it) } }
    }

    /**
     * Get the latest message of a channel from the db
     *
     * @param channelRef [Long] the session channelRef
     * @param callback Function1<[ChatDbMessage]?, Unit>
     */
    internal fun getMessageAt(channelRef: Long, callback: (ChatDbMessage?) -> Unit) =
        IoDispatcher.postToIo {
            // Long.MAX_VALUE admits every timestamp below it, and limit 1 with the query's ORDER
            // BY _id DESC keeps only the last inserted row; an empty channel gives null.
            dao.getMessagesInRange(channelRef, Long.MAX_VALUE, 1).let {
                callback.invoke(if(it.isNotEmpty()) it[0] else null)
            }
        }

    /**
     * True only when a row with this message id exists and both updatedAt and deliveredAt match
     * it. The query runs on the caller's thread.
     */
    internal fun isMessageStored(message: ChatDbMessage): Boolean {
        val dbMessage = dao.getMessageById(message.messageId) ?: return false
        return dbMessage.updatedAt == message.updatedAt && dbMessage.deliveredAt == message.deliveredAt
    }

    /**
     * Save the message to the db
     *
     * @param message [ChatDbMessage] the message to save
     * @param callback Function0<Unit>?
     */
    internal fun saveMessage(message: ChatDbMessage, callback: (() -> Unit)?) {
        // The callback runs inside the posted block and is skipped if the upsert fails.
        IoDispatcher.postToIo {
            upsertMessage(message, callback)
        }
    }

    /**
     * Save a list of messages in a single database transaction.
     * Existing messages are updated as well.
     *
     * @param messages [List]<[ChatDbMessage]>  list of messages to save
     *
     */
    internal fun saveMessages(messages: List<ChatDbMessage>, callback: (() -> Unit)?) {
        // An empty list returns before any database access, so callback is never invoked for it.
        if (messages.isEmpty()) return
        PrivatorChatDatabase.getDatabase(ContextRetainer.context)?.runInTransaction {
            // Each upsert gets a null callback, so callback fires once after the whole list. If
            // the database instance is null, nothing is stored and callback is not invoked.
            messages.forEach { upsertMessage(it, null) }
            logger?.debug(4096, message = "$tag | inserted ${messages.size} messages into the database")
            callback?.invoke()
        }
    }

    /**
     * Updates or inserts the message into the db.
     * It uses the pending insertion timestamp as the comparable key.
     * If a message is already into the db it will get it, update its attributes and insert it again,
     * otherwise it inserts it into the db.
     * At each insertion a callback can be fired
     *
     * @param message [ChatDbMessage] the message
     * @param callback Function0<Unit>? invoked after the message has been stored
     */
    private fun upsertMessage(
        message: ChatDbMessage, callback: (() -> Unit)?
    ) {
        // optLong gives 0 when the pending_insertion_<userId> key is absent, so such messages are
        // matched against timestamp 0.
        val json = JSONObject(message.json)

        //If a pending message with the same timestamp key exists in the db update it, otherwise try to insert the message
        val stored =
            dao.getMessageByTimestamp(
                json.optLong("pending_insertion_$userId"),
                message.sortIndex
            )
        //If you found a stored message with the timestamp of the pending message saved
        if (stored != null) {
            // Only id, createdAt and updatedAt come from the incoming message. The stored row
            // keeps its other columns and is rewritten with REPLACE.
            stored.messageId = message.messageId
            stored.createdAt = message.createdAt
            stored.updatedAt = message.updatedAt

            // The stored row's timestamp is written back so the incoming message carries it too.
            val timestamp = stored.timestamp!!
            dao.insertMessage(stored)
            message.timestamp = timestamp
            callback?.invoke()
            logger?.debug(4096, message = "$tag | updated message with id ${message.messageId} into the database")
            return
        }

        try {
            val messageId = message.messageId
            val timestamp = when {
                // Null or blank ids cannot be matched by id, so they go straight to a plain
                // insert.
                messageId != null && !messageId.isBlank() -> {
                    val stored = dao.getMessageById(messageId)
                    if (stored != null) {
                        // Delivered messages get the default author string, or an empty one when
                        // resources are unavailable.
                        if (message.deliveredAt != null) message.author = ContextRetainer.context.resources?.getString(ResourceStrings.defaultAuthor).orEmpty()
                        // copy the timestamp so it will replace the old value with the new one
                        message.timestamp = stored.timestamp
                        dao.insertMessage(message)
                        stored.timestamp
                    } else
                        dao.insertAndGetId(message)
                }
                else -> dao.insertAndGetId(message)
            }

            message.timestamp = timestamp
            callback?.invoke()
            logger?.debug(4096, message = "$tag | inserted message with id ${message.messageId} into the database")
        } catch (t: Throwable) {
            // Failures are only logged. The callback is skipped and the exception does not reach
            // the caller.
            logger?.warn(
                4096,
                message = "$tag | insert message into the database failed with id= ${message.messageId}, attributes= ${message.json}, channelRef =${message.sortIndex} "
            )
        }
    }

}
