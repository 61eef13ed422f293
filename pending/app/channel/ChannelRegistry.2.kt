package app.channel

import app.chat.db.ChatDbChannel
import app.messaging.Message
import chat.client2.ChatClient

/**
 * Interface handling business logic related to the ChannelRegistry
 */
internal interface ChannelRegistry {
    /**
     * Get a map of rooms
     *
     * @return [HashMap]<[String], [ChatDbChannel]> map of rooms (room_key, chatDbChannel)
     */
    fun getRooms(): HashMap<String, ChatDbChannel>

    /**
     * Join a channel
     *
     * @param channel [Message] the channel to join
     * @param callback Function0<Unit>
     */
    fun joinChannel(channel: Message, callback: () -> Unit)

    /**
     * Get a map of channels
     *
     * @return [HashMap]<[String], [Message]> map of channels (room_key, channel)
     */
    fun getChannelsByKey(): HashMap<String, Message>

    /**
     * Update a channel
     *
     * @param context [ChatClient]
     * @param value [String]
     * @param channelId [String]
     * @param action [MessageStorageAction]
     * @param callback [Runnable]
     */
    fun updateChannel(
        context: ChatClient,
        value: String,
        channelId: String,
        action: MessageStorageAction,
        callback: Runnable
    )

    /**
     * Reset the stored data
     */
    fun clearAll()

    /**
     * Get channel id
     *
     * @param channel [Message]
     * @return [String]
     */
    fun getChannelId(channel: Message): String

    /**
     * Rename a Channel
     *
     * @param context [ChatClient]
     * @param channel [Message]
     * @param channelName [String]
     */
    fun renameChannel(context: ChatClient, channel: Message, channelName: String)

    /**
     * Release resources
     */
    fun release()

    /**
     * Remove a channel
     *
     * @param context [ChatClient]
     * @param channel [Message] the channel to remove
     * @param callback Runnable
     */
    fun removeChannel(context: ChatClient, channel: Message, callback: Runnable)

    /**
     * Creates a room key for the provided users
     *
     * @param users [List]<[String]> the list of users
     * @return [String] a valid room key
     */
    fun createRoomKey(users: List<String>): String

    /**
     * Gets the latest message timestamp from a channel
     */
    fun getLatestTimestamp(channel: ChatDbChannel, callback: (Long) -> Unit)
    /**
     * Checks if the room defined by the provided structure key is available
     *
     * @param roomStructureKey [String] - the room structure key
     *
     * @return [Boolean] true if the room is available, false otherwise
     */
    fun containsRoom(roomStructureKey: String): Boolean
}
