/*
 * Room DAO that reads and replaces MessageKey rows of the user_consumption_index table, keyed by
 * user alias and channel id.
 */
package app.channel

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.chat.db.MessageKey

/**
 * Data Access Object for the ConversationKey table.
 */
@Dao
internal interface ThreadDao {
    /**
     * Returns null when no row matches both the user alias and the channel id.
     */
    @Query("SELECT * from user_consumption_index WHERE user_alias = :user AND channel_id= :key")
    fun getThreadByKey(user: String, key: String): MessageKey?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertThread(message: MessageKey) : Long
}
