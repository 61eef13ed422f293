package app.channel

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import app.chat.db.ChatDbChannel

/**
 * Conversation data access object (get/insert/save/delete)
 */
@Dao
internal interface ConversationDao {
    /**
     * Get all the conversations
     *
     * @return [MutableList]<[ChatDbChannel]>
     */
    @Transaction
    @Query("SELECT * FROM channel")
    fun getAllConversations(): MutableList<ChatDbChannel>

    /**
     * Gets the conversation having the specified id
     *
     * @param id [String] the conversation id
     * @return [ChatDbChannel] the conversation
     */
    @Transaction
    @Query("SELECT * from channel WHERE local_id= :id")
    fun getConversationById(id: String): ChatDbChannel?

    /**
     * Saves the conversation
     *
     * @param entityWrapper [ChatDbChannel] the conversation
     */
    @Transaction
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertConversation(entityWrapper: ChatDbChannel)

    /**
     * Saves or inserts a conversation
     *
     * @param entityWrapper [ChatDbChannel] the conversation
     * @return [Long] the row id
     */
    @Transaction
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun saveConversation(entityWrapper: ChatDbChannel): Long

    /**
     * Updates a stored conversation in place, so its messages and members (which cascade on the
     * row's deletion) stay
     *
     * @param entityWrapper [ChatDbChannel] the conversation
     */
    @Transaction
    @Update
    fun updateConversation(entityWrapper: ChatDbChannel)

    @Transaction
    @Delete
    fun deleteConversation(entityWrapper: ChatDbChannel)
}
