package app.channel

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.chat.db.ChatDbMessage

/**
 * Message data access object
 */
@Dao
internal interface MessageDao {
    /**
     * Select all messages by channelRef and author
     *
     * @param channelRef [Long] the channel ref (channel_key at DB level)
     * @param author [String] the message author
     * @return [Array]<[ChatDbMessage]>
     */
    @Query("SELECT * FROM message WHERE channel_ref=:channelRef AND author=:author ORDER BY id")
    fun getMessagesByAuthor(channelRef: Long, author: String): Array<ChatDbMessage>

    /**
     * Select last message by channelId
     *
     * @param channelRef [Long]
     * @return [ChatDbMessage]
     */
    @Query("SELECT * FROM message WHERE channel_ref=:channelRef ORDER BY id DESC LIMIT 1")
    fun getLatestMessage(channelRef: Long): ChatDbMessage

    /**
     * Select message by timestamp and channelId
     *
     * @param tstamp [Long] message timestamp
     * @param channelRef [Long] message channel id
     * @return [ChatDbMessage]
     */
    @Query("SELECT * FROM message WHERE insertion_timestamp=:tstamp AND channel_ref=:channelRef ORDER BY id DESC LIMIT 1")
    fun getMessageByTimestamp(tstamp: Long, channelRef: Long): ChatDbMessage?

    /**
     * Select message by message id
     *
     * @param messageId [String] the message id
     * @return [ChatDbMessage]
     */
    @Query("SELECT * FROM message WHERE message_server_id=:messageId")
    fun getMessageById(messageId: String): ChatDbMessage?

    /**
     * Get at most [limit] stored messages having a timestamp lower than [timestamp]
     *
     * @param channelRef [Long] the channel ref (channel_key at DB level)
     * @param timestamp [Long] the upper timestamp bound
     * @param limit [Int] the max number of messages
     * @return [List]<[ChatDbMessage]> the stored messages
     */
    @Query("SELECT * FROM message WHERE channel_ref=:channelRef AND timestamp < :timestamp ORDER BY id DESC LIMIT :limit")
    fun getMessagesInRange(channelRef: Long, timestamp: Long, limit: Int): List<ChatDbMessage>

    /**
     * Insert a message
     *
     * @param message [ChatDbMessage] the message
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertMessage(message: ChatDbMessage)

    /**
     * Insert a message and return its id
     *
     * @param message [ChatDbMessage] the message
     */
    @Insert
    fun insertAndGetId(message: ChatDbMessage) : Long

    /**
     * Gets [ChatDbMessage] having timestamp >= [timestamp] sorted by auto generated id in descending order
     *
     * @param channelRef [Long] the channel ref
     * @param timestamp [Long] the timestamp to filter [ChatDbMessage]
     * @return [List]<[ChatDbMessage]> a list of [ChatDbMessage]
     */
    @Query("SELECT * FROM message WHERE channel_ref=:channelRef AND timestamp >= :timestamp ORDER BY id DESC")
    fun getMessagesSince(channelRef: Long, timestamp: Long): List<ChatDbMessage>

    /**
     * Deletes a message
     *
     * @param id [Long] the message unique id
     */
    @Query("DELETE from message WHERE id = :id")
    fun deleteMessage(id: Long)
}
