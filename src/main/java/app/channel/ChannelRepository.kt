/*
 * Keeps two in-memory views of chat channels: `rooms` holds database channels keyed by room key,
 * and `channelsByKey` holds remote `Message` channels under the same key. Most work is posted to
 * `IoDispatcher`. At construction, `init` loads `rooms` from the database. `onChatConnected` then
 * reconciles those rooms against the server and sends each live channel through
 * `addChannelToSynced`, `joinChannel`, `getLatestTimestamp` and the store and add tasks. Deletions
 * are first recorded in the `GlobalPrefs` set "channels_to_be_deleted" and leave it only when the
 * remote delete succeeds. `applyState` tracks NOT_INITIALIZED, OFFLINE and ONLINE and posts each
 * change to `channelsObserver`.
 */
package app.channel

import android.text.TextUtils
import app.chat.db.ChatChannelKey
import app.chat.db.ChatDbChannel
import app.chat.db.ChatDbUser
import app.chat.db.MessageKey
import app.chat.request2.ChannelAddRequest
import app.chat.request2.DeleteChannelRequest
import app.io.thread.IoDispatcher
import app.messaging.Message
import app.prefs.GlobalPrefs
import chat.client2.ChatClient
import chat.client2.ChatError
import chat.client2.ChatSession
import chat.client2.ResultCallback
import com.privator.android_chat_sdk.persistence.PrivatorChatDatabase
import com.calmevo.collaboration_suite_utils.ContextRetainer
import logging.PriorityLogger

/**
 * `channelsDao` stores the channel rows. `channelAndUsersDao` stores users and user-channel links.
 * `userConsumptionIndexDao` stores `MessageKey` thread rows. The observer and logger may be null,
 * and every use of them is null-guarded.
 */
internal class ChannelRepository(
    private val channelsDao: ConversationDao,
    private val channelAndUsersDao: ChannelDao,
    private val userConsumptionIndexDao: ThreadDao,
    private val channelsObserver: SessionListener?,
    private val logger: PriorityLogger?
) : ChannelRegistry {

    /**
     * Runs on the IO thread. It acts only when the key is still in `rooms`; if the key is absent,
     * nothing is deleted and `runnable` is not run.
     */
    private inner class RemoveChannelTask(
        private val channelKey: String,
        private val runnable: Runnable?
    ) : () -> Unit {
        override fun invoke() {
            rooms?.get(channelKey)?.let {
                rooms?.remove(channelKey)

                channelsDao.deleteConversation(it)
                runnable?.run()
            }
        }
    }

    /**
     * Final step of syncing a remote channel. It runs after the channel row exists, so
     * `saveChannelUser` can find the room's id. It then re-evaluates readiness, which may switch
     * the state to ONLINE, and notifies the observer with the key.
     */
    private inner class ChannelAddTask(
        private val channel: Message,
        private val channelKey: String
    ) : () -> Unit {
        override fun invoke() {
            saveChannelUserRelations(channel)

            channelKey.split("#").forEach {
                saveChannelUser(it, channelKey)
            }

            logger?.debug(4096, message = tag + " | channel added to repository " + channelKey)
            checkReadyStatus()
            channelsObserver?.onError(channelKey)
        }
    }

    /**
     * Used as the store callback from `renameChannel`, so a renamed channel is joined again
     * through `addChannelToSynced` once its first store finishes.
     */
    private inner class AddChannelToSyncedTask(private val channel: Message) : () -> Unit {
        override fun invoke() {
            addChannelToSynced(channel)
        }
    }

    /**
     * Result of a remote delete. The key leaves the pending-deletion set only on success.
     */
    private inner class DestroyChannelCallback(private val channelKey: String) :
        ResultCallback<String> {
        override fun onSuccess(result: String) {
            logger?.debug(4096, message = tag + " | channel " + channelKey + " destroyed successfully")
            // Set difference: removing a key that is not in the set leaves the set unchanged.
            GlobalPrefs.putStringSet("channels_to_be_deleted", GlobalPrefs.get("channels_to_be_deleted", emptySet<String>()) - channelKey)
            GlobalPrefs.apply()
        }

        /**
         * On failure the key is re-marked, and every pending key is retried straight away through
         * `retryPendingDeletions`.
         */
        override fun onError(error: ChatError?) {
            logger?.warn(4096, message = tag + " | channel " + channelKey + " destroyed unsuccessfully with error: " + error?.description)
            markChannelForDeletion(channelKey)
            retryPendingDeletions()
        }
    }

    /**
     * Callback from `getLatestTimestamp`. It writes the member thread rows and then runs the
     * caller's callback; the channel id it receives is not used.
     */
    private inner class StoreChannelCallback(private val channel: Message, private val callback: (() -> Unit)) : (Long) -> Unit {
        override fun invoke(channelId: Long) {
            saveChannelUserRelations(channel)

            callback()
        }
    }

    val tag = "CHAT CHANNEL REPOSITORY"

    enum class ConnectionState {
        /**
         * The state the Repository is in before the local channels are loaded.
         */
        NOT_INITIALIZED,

        /**
         * The state the Repository is in while no remote channels are synced.
         */
        OFFLINE,

        /**
         * The state the Repository is in once the chat client is connected
         * and remote channels are synced.
         */
        ONLINE
    }

    /**
     * Only logs the outcome of a remote channel creation requested during reconnection.
     */
    inner class CreateChatUserCallback(private val relation: ChatChannelKey) : ResultCallback<Message> {
        override fun onSuccess(result: Message) {
            logger?.verbose(4096, message = tag + " | new chat created for " + relation + " remotely ...")
        }

        override fun onError(error: ChatError?) {
            logger?.warn(4096, message = tag + " | error during chat user creation for alias: " + relation + " " + error?.description)
        }
    }

    /**
     * Local db rooms map
     */
    override var rooms: HashMap<String, ChatDbChannel>? = null
    /**
     * Remains NOT_INITIALIZED until the `init` task has loaded `rooms`. While in that state,
     * `checkReadyStatus`, `onChatConnected` and `addChannelToSynced` do nothing.
     */
    var state = ConnectionState.NOT_INITIALIZED
    /**
     * Set only by `onChatConnected`. Until then, `retryPendingDeletions` returns without doing
     * anything.
     */
    private var chatSession: ChatSession? = null
    override var channelsByKey: HashMap<String, Message>? = null

    init {
        // `rooms` stays null until this task runs. In the meantime `containsRoom` returns false
        // and `getLatestTimestamp` returns early.
        IoDispatcher.postToIo {
            logger?.verbose(4096, message = "$tag | Retrieving channels on db....")
            rooms = HashMap()
            val chatDbChannels = channelsDao.getAllConversations()
            chatDbChannels.forEach {
                logger?.verbose(4096, message = tag + " | Retrieving " + it + " channel from db for logged user")
                rooms!![it.localId] = it
            }
            // Moving to OFFLINE ends NOT_INITIALIZED, which lets later connection and sync calls
            // take effect.
            applyState(ConnectionState.OFFLINE)
        }
    }

    /**
     * Checks if the repository is ready for usage.
     */
    private fun checkReadyStatus() {
        // Ignored until the local rooms are loaded.
        if (state != ConnectionState.NOT_INITIALIZED) {
            logger?.debug(4096, message = "$tag | checkReadyStatus chatDbChannels synced = ${rooms?.size}, remote channels synced = ${channelsByKey?.size}")
            // Elvis binds tighter than `<=`, so a null map counts as size 0. Null or empty gives
            // OFFLINE; one or more remote channels triggers the pending-deletion retry and gives
            // ONLINE.
            if (channelsByKey?.size ?: 0 <= 0) {
                applyState(ConnectionState.OFFLINE)
            } else {
                // Retry pending channel deletion
                retryPendingDeletions()
                applyState(ConnectionState.ONLINE)
            }
        }
    }

    /**
     * The key depends only on member ids, not on their order. For example, members "bob" and
     * "alice" give "alice#bob".
     */
    override fun getChannelId(channel: Message) = createRoomKey(channel.status.members.map { it.userId })

    override fun clearAll() {
        // Already OFFLINE means the remote map was already dropped, so the call is a no-op.
        if (state == ConnectionState.OFFLINE) return
        channelsByKey = null
        applyState(ConnectionState.OFFLINE)
    }

    override fun joinChannel(channel: Message, onChannelStored: () -> Unit) {
        IoDispatcher.postToIo {
            val channelKey = getChannelId(channel)

            // The map is created lazily because `clearAll` sets it to null.
            if (channelsByKey == null) channelsByKey = HashMap()
            channelsByKey?.put(channelKey, channel)
            // A new row carries the server title as `serverId`. `getLatestTimestamp` keeps an
            // existing row's `serverId` if it already has one.
            val chatDbChannel = ChatDbChannel(channelKey, group = false, name = "")
            chatDbChannel.serverId = channel.title
            getLatestTimestamp(chatDbChannel, StoreChannelCallback(channel, onChannelStored))
        }
    }

    override fun updateChannel(chatClient: ChatClient, alias: String, roomStructureKey: String, persistenceStrategyOnChatClosed: MessageStorageAction, callback: Runnable) {
        // Only DELETE_ALL_MESSAGES does anything. For any other action nothing changes and
        // `callback` is never run.
        if (persistenceStrategyOnChatClosed == MessageStorageAction.DELETE_ALL_MESSAGES) {
            // Mark the channel for deletion and try to delete it later
            markChannelForDeletion(roomStructureKey)
            // Try to delete it now
            destroyChannelByKey(chatClient, roomStructureKey, callback)
        }
    }

    /**
     * Despite the name, this stores the channel and then, through `AddChannelToSyncedTask`, joins
     * it a second time with the full add task.
     */
    override fun renameChannel(chatClient: ChatClient, channel: Message, roomStructureKey: String) {
        IoDispatcher.postToIo {
            logger?.debug(4096, message = "$tag | new channel creation successful for channel: $roomStructureKey")
            joinChannel(channel, AddChannelToSyncedTask(channel))
        }
    }

    /**
     * Stays false until `init` has built `rooms`.
     */
    override fun containsRoom(roomStructureKey: String) = rooms?.containsKey(roomStructureKey) ?: false

    /**
     * Sorting makes the key the same for any member order, for example ["c","a","b"] gives "a#c#b"
     * sorted to "a#b#c". `getLatestTimestamp` and `ChannelAddTask` split on "#" to recover the
     * aliases.
     */
    override fun createRoomKey(users: List<String>) = TextUtils.join("#", users.sorted())

    override fun getLatestTimestamp(chatDbChannel: ChatDbChannel, callback: ((channelId: Long) -> Unit)?) {
        IoDispatcher.postToIo {
            // Waits for `init`; before that nothing is stored and the callback is not called.
            if (rooms == null) return@postToIo
            var mChatDbChannel = channelsDao.getConversationById(chatDbChannel.localId)

            // A missing row is inserted, and the returned id is written onto the passed object so
            // the `rooms` entry and the callback can use it.
            if (mChatDbChannel == null) {
                chatDbChannel.id = channelsDao.saveConversation(chatDbChannel)
            } else {
                mChatDbChannel.let {
                    // Only fills a missing `serverId`; an existing one is never overwritten.
                    it.serverId = it.serverId ?: chatDbChannel.serverId
                    channelsDao.updateConversation(it)
                }
            }

            // An entry already in the map keeps its identity, so its id is the one used for the
            // relations below.
            if (!rooms!!.containsKey(chatDbChannel.localId)) {
                rooms!![chatDbChannel.localId] = chatDbChannel
            }

            if (rooms!![chatDbChannel.localId]?.serverId == null)
                rooms!![chatDbChannel.localId]?.serverId = chatDbChannel.serverId

            logger?.verbose(4096, message = tag + " | saved channel " + chatDbChannel.localId + " to db ...")

            // Each alias in the key gets a user row and a link to the channel's database id, for
            // example "a#b" gives two users and two links.
            for (alias in chatDbChannel.localId.split("#")) {
                val dbUser = ChatDbUser(alias)

                PrivatorChatDatabase.getDatabase(ContextRetainer.context).getUserDao().insertParticipant(dbUser)
                logger?.verbose(4096, message = tag + " | saved user to db ...")

                rooms = rooms ?: HashMap()
                // Requires the `rooms` entry to have a database id; `!!` throws if it does not.
                val relation = ChatChannelKey(alias, rooms!![chatDbChannel.localId]!!.id!!)

                PrivatorChatDatabase.getDatabase(ContextRetainer.context).getUserDao().insertChannel(relation)

                logger?.verbose(4096, message = tag + " | saved relationship between user " + alias + " and channel " + chatDbChannel.localId + " to db ...")
            }

            // Reports the existing row's id if there was one, otherwise the newly inserted id.
            if (callback != null) callback(mChatDbChannel?.id ?: chatDbChannel.id!!)
        }
    }

    override fun removeChannel(chatClient: ChatClient, channel: Message, runnable: Runnable?) {
        logger?.info(4096, message = tag + " | Destroying channel ...")
        logger?.debug(4096, message = tag + " | Destroying channel " + channel.title)
        val channelKey = getChannelId(channel)
        // Local removal is queued on IO, while the read mark, remote delete and map removal below
        // run on the caller's thread.
        IoDispatcher.postToIo(RemoveChannelTask(channelKey, runnable))

        // Mark channel as read
        channel.markRead()

        // Delete the channel on the remote side
        val request = DeleteChannelRequest(channel.title)
        // The key stays in the pending-deletion set until this callback reports success.
        chatClient.deleteChannel(request, DestroyChannelCallback(channelKey))

        // Remove the channel from the in memory map
        channelsByKey?.remove(channelKey)
    }

    /**
     * Runs on IO. The session is kept for later retries, but syncing happens only after `init` has
     * finished.
     */
    internal fun onChatConnected(chatClient: ChatSession) {
        IoDispatcher.postToIo {
            chatSession = chatClient

            // ONLINE is applied before the map is refilled, so observers may be told before the
            // channels are present.
            if (state != ConnectionState.NOT_INITIALIZED) {
                applyState(ConnectionState.ONLINE)
                channelsByKey = HashMap()
                val fetchedChannels = chatClient.getChannelStorage().messages
                if (fetchedChannels != null) {
                    // Filter user deleted channels
                    val availableChannels = fetchedChannels.filterNot {
                        // Keeps only channels with a null timestamp and text other than "deleted".
                        // For example, a channel whose text is "deleted" is dropped, as is one
                        // with any timestamp.
                        it.timestamp != null || it.text == "deleted"
                    }
                    val availableChannelTitles = availableChannels.mapTo(ArrayList()) {
                        it.title
                    }

                    // Cleans previously stored channels
                    rooms?.forEach {
                        // A room without a server id was never created remotely. The chat is
                        // requested for the other member, and the room is not checked against the
                        // server titles.
                        if (it.value.serverId.isNullOrBlank()) {
                            // get the user related to the channel
                            val dbUsers =
                                channelAndUsersDao.getChannelsByRef(if (it.value.id != null) it.value.id!! else -1)
                            if (dbUsers.isEmpty()) {
                                logger?.warn(4096, message = tag + " | unable to retrieve any dbUser for dbChannel: " + it.value.localId)
                                return@forEach
                            }

                            // Picks the first linked user who is not the logged-in user. If there
                            // is none, the room is skipped.
                            val user = dbUsers.firstOrNull { dbUser -> dbUser.userAlias != chatClient.getLoggedUser()?.userId }
                                ?: return@forEach

                            // Create the chat for this user
                            val request = ChannelAddRequest(user.userAlias)
                            chatClient.addChannel(request, CreateChatUserCallback(user))

                            return@forEach
                        }

                        // A room whose server id is not among the live titles is removed locally.
                        if (!availableChannelTitles.contains(it.value.serverId))
                            removeChannelLocally(it.value.localId, null)
                    }

                    if (fetchedChannels.isNotEmpty()) {
                        // Same filter as `availableChannels`. Each live channel is stored and
                        // added through the sync path.
                        fetchedChannels.filter { it.timestamp == null && it.text != "deleted" }.forEach { channel ->
                            addChannelToSynced(channel)
                        }
                    }
                } else applyState(ConnectionState.OFFLINE)
            }
        }
    }

    /**
     * Leaves `rooms` empty rather than null, so later stores still proceed.
     */
    override fun release() {
        clearAll()
        rooms?.clear()
    }

    private fun applyState(newState: ConnectionState) {
        // Repeating the current state neither notifies nor logs.
        if (state == newState) return
        state = newState
        // Observer calls are posted to the lazy executor instead of running inside the caller.
        if (state == ConnectionState.OFFLINE) {
            IoDispatcher.postToLazyExecutor { channelsObserver?.onOpen() }
        } else if (state == ConnectionState.ONLINE) {
            IoDispatcher.postToLazyExecutor { channelsObserver?.onClose() }
        }
        logger?.debug(4096, message = "$tag | changed state to: $state")
    }

    private fun removeChannelLocally(channelKey: String, runnable: Runnable?) {
        IoDispatcher.postToIo(RemoveChannelTask(channelKey, runnable))
    }

    /**
     * For each member, the first attachment from that user supplies the message id stored with the
     * channel title. Members without an attachment get no row.
     */
    private fun saveChannelUserRelations(channel: Message) {
        channel.status.members.forEach { status ->
            channel.attachments.firstOrNull { attachment -> attachment.userId == status.userId }?.let {
                userConsumptionIndexDao.insertThread(
                    MessageKey(
                        channel.title,
                        status.userId,
                        it.message.id
                    )
                )
            }
        }
    }

    /**
     * Does nothing unless the room is in `rooms`, and it needs that room's database id.
     */
    internal fun saveChannelUser(alias: String, roomStructureKey: String) {
        rooms?.get(roomStructureKey)?.let {
            val dbUser = ChatDbUser(alias)
            val relation = ChatChannelKey(dbUser.userAlias, it.id!!)
            channelAndUsersDao.insertParticipant(dbUser)
            channelAndUsersDao.insertChannel(relation)
        }
    }

    /**
     * Set union, so marking the same key twice keeps one entry.
     */
    private fun markChannelForDeletion(channelKey: String) {
        val channels = GlobalPrefs.get("channels_to_be_deleted", emptySet<String>()) + channelKey
        GlobalPrefs.putStringSet("channels_to_be_deleted", channels)
        GlobalPrefs.apply()
    }

    /**
     * Deletes through `removeChannel` when the remote channel is in memory. Otherwise it only
     * records the key for a later retry.
     */
    fun destroyChannelByKey(chatClient: ChatClient, roomStructureKey: String, runnable: Runnable?) {
        logger?.info(4096, message = "$tag | Destroying channel ...")
        logger?.debug(4096, message = "$tag | Destroying channel $roomStructureKey")
        channelsByKey?.get(roomStructureKey)?.let { removeChannel(chatClient, it, runnable) } ?: markChannelForDeletion(roomStructureKey)
    }

    /**
     * Replays every recorded deletion using the stored session. Keys with no in-memory remote
     * channel are simply marked again.
     */
    internal fun retryPendingDeletions() {
        val chatClient = chatSession ?: return
        val deletingSet = GlobalPrefs.getStringSet("channels_to_be_deleted", emptySet<String>())
        deletingSet?.forEach { destroyChannelByKey(chatClient, it, null) }
        GlobalPrefs.apply()
    }

    /**
     * Channels arriving before `init` finishes are dropped, not queued.
     */
    private fun addChannelToSynced(channel: Message) {
        if (state != ConnectionState.NOT_INITIALIZED) {
            val channelKey = getChannelId(channel)
            logger?.verbose(4096, message = "$tag | adding channel to synced")
            joinChannel(channel, ChannelAddTask(channel, channelKey))
        }
    }
}
