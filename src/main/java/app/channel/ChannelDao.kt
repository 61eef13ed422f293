package app.channel

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import app.chat.db.ChatChannelKey
import app.chat.db.ChatDbUser

/**
 * Channel data access object
 */
@Dao
internal interface ChannelDao {
    /**
     * Gets the channels having the specified ref
     *
     * @param ref [Long] the channel ref
     * @return [List]<[ChatChannelKey]> the channels from db
     */
    @Query("SELECT * FROM `channels_users_join` WHERE `chat_db_channel_id`=:ref")
    fun getChannelsByRef(ref: Long): List<ChatChannelKey>

    /**
     * Inserts channel
     *
     * @param channel [ChatChannelKey] the channel to insert
     * @return [Long] the row id
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertChannel(channel: ChatChannelKey) : Long

    /**
     * Inserts a channel participant
     *
     * @param participant [ChatDbUser] the participant to insert
     * @return [Long] the row id, or -1 when the participant is already stored (a REPLACE would
     * delete the stored row, and with it every channel link of the user)
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insertParticipant(participant: ChatDbUser) : Long
}
