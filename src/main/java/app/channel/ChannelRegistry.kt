package app.channel

import app.chat.db.ChatDbChannel
import app.messaging.Message
import chat.client2.ChatClient

/**
 * Manages the local and remote chat channels: the business logic related to the ChannelRegistry.
 *
 * The nullable maps, the optional callbacks and the nullable Runnable of removeChannel follow
 * ChannelRepository, which implements it; the storage action of updateChannel is
 * [MessageStorageAction].
 */
internal interface ChannelRegistry {

    /**
     * The in memory map of [ChatDbChannel] keyed by the channel localId (room_key, chatDbChannel).
     */
    val rooms: HashMap<String, ChatDbChannel>?

    /**
     * The in memory map of channel [Message] keyed by the channel localId.
     */
    val channelsByKey: HashMap<String, Message>?

    /**
     * Gets the channel key.
     * @param channel [Message] the channel.
     * @return The room key built from the ids of the channel users.
     */
    fun getChannelId(channel: Message): String

    /**
     * Drops the in memory remote channels and moves the registry offline.
     */
    fun clearAll()

    /**
     * Performs an update of a chat channel locally depending on the passed persistence strategy
     * @param chatClient [ChatClient] the current chat client instance.
     * @param alias the user alias.
     * @param roomStructureKey the hash key that identifies the room.
     * @param persistenceStrategyOnChatClosed the [MessageStorageAction] for this channel.
     * @param callback a callback to be called once the channel has been locally updated.
     */
    fun updateChannel(chatClient: ChatClient, alias: String, roomStructureKey: String, persistenceStrategyOnChatClosed: MessageStorageAction, callback: Runnable)

    /**
     * Creates a local representation of the channel.
     * @param channel Message the newly created chat channel.
     * @param onChannelStored () -> Unit a callback to be called once the local channel has been stored in both the room database and the rooms map.
     */
    fun joinChannel(channel: Message, onChannelStored: () -> Unit)

    /**
     * Destroys a channel and all associated local data.
     * @param chatClient [ChatClient] the current chat client instance.
     * @param channel [Message] the chat channel to destroy.
     * @param runnable [Runnable] a callback run once the local channel has been removed.
     */
    fun removeChannel(chatClient: ChatClient, channel: Message, runnable: Runnable?)

    /**
     * Stores a newly created remote channel locally and adds it to the synced channels.
     * @param chatClient [ChatClient] the current chat client instance.
     * @param channel the newly created chat channel on the backend side.
     * @param roomStructureKey the channel key. It identifies the channel uniquely.
     */
    fun renameChannel(chatClient: ChatClient, channel: Message, roomStructureKey: String)

    /**
     * Releases the resources of the registry.
     */
    fun release()

    /**
     * Checks if a record with the provided room key exists in the local repository.
     * @param roomStructureKey String the channel local id.
     * @return true if a record exists, false otherwise.
     */
    fun containsRoom(roomStructureKey: String): Boolean

    /**
     * Creates a unique key identifying the channel.
     * It joins all the user aliases presents in the channel sorting them by alphabetical order.
     * @param users List<String>
     * @return [String]
     */
    fun createRoomKey(users: List<String>): String

    /**
     * Gets the latest message timestamp from a channel: stores the channel, its users and their
     * relations in the database.
     * @param chatDbChannel the [ChatDbChannel] related to local channel.
     * @param callback a callback receiving the database id of the stored channel.
     */
    fun getLatestTimestamp(chatDbChannel: ChatDbChannel, callback: ((channelId: Long) -> Unit)? = null)
}
