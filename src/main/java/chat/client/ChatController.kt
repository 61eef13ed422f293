package chat.client

import android.annotation.SuppressLint
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.adapter.ChatMessageAdapter
import app.chat.createMessageItem
import app.chat.db.ChatDbMessage
import app.chat.db.MessageKey
import app.chat.messages.BaseMessageHolder
import app.channel.MessageStorageAction
import app.io.thread.IoDispatcher
import app.chat.model.ChatChannel
import app.chat.model.Message
import app.support.LifecycleEvents
import app.chat.request2.SendMessageRequest
import app.util.DateFormatter
import app.messaging.Message as Channel
import app.messaging.MessageListener as ChannelListener
import chat.client2.ChatError
import chat.client2.ResultCallback
import chat.messages.MessageBoundaryCallback
import chat.messages.MessageHistory
import chat.messages.MessageListener
import chat.messages.NetworkState
import chat.response.UserPresenceEvent
import com.privator.android_chat_sdk.persistence.PrivatorChatDatabase
import com.privator.android_chat_sdk.ui.StickyHeaderDecoration
import com.calmevo.collaboration_suite_utils.ContextRetainer
import com.calmevo.collaboration_suite_utils.IntegrationInfo
import com.calmevo.collaboration_suite_utils.LifecyleBinder
import logging.PriorityLogger
import logging.log
import org.json.JSONObject
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.lang.ref.WeakReference

internal class ChatController(
    activity: AppCompatActivity,
    private val chatClient: SyncClient,
    channelRoomStructureKey: String?,
    callback: SyncListener?,
    recyclerView: RecyclerView?,
    persistenceStrategyOnChatClosed: MessageStorageAction?,
    private val logger: PriorityLogger?
) {
    /**
     * Held weakly so this controller does not keep the activity reachable. The get()!! calls
     * assume it is still alive.
     */
    private val activityRef = WeakReference(activity)

    private var callback: SyncListener? = callback

    /**
     * Message Paginator
     */
    private var messageDataSource: MessageHistory? = null

    /**
     * RecyclerView showing the messages
     */
    private var recyclerView: RecyclerView? = recyclerView

    private var persistenceStrategy: MessageStorageAction? = persistenceStrategyOnChatClosed

    /**
     * Default View Adapter
     */
    private var adapter: ChatMessageAdapter? = null

    /**
     * Key of the channel room
     */
    private var channelRoomKey: String? = channelRoomStructureKey

    /**
     * Linear Layout Manager
     */
    private var layoutManager: LinearLayoutManager? = null

    /**
     * Flag used to know if the newest messages have already been requested
     */
    private var loaded = false

    /**
     * Set once the channel is available; messages are sent over the network only while it is set
     */
    private var loadingMore = false

    /**
     * Flag used to know the lifecycle pause state
     */
    var paused = false
    private var active = false
    private var scrollAnchorId: String? = null
    /**
     * Starts true, so an initial setConnected(true) does nothing.
     */
    private var connected = true
    /**
     * Set by an empty older page and never cleared, so older pages are not requested again.
     */
    private var historyExhausted = false
    private var chatClosed = false
    private val pendingMessages = mutableListOf<ChatDbMessage>()
    /**
     * Filled only while active is false.
     */
    private val queuedMessages = mutableListOf<Message>()

    /**
     * Scroll Item Listener of the RecyclerView
     */
    private val scrollListener = ScrollListener()

    /**
     * Messages List Observer
     */
    private var dataListener: MessageListener = object : MessageListener {
        override fun onMessageAdded(chatMessage: ChatDbMessage) {
            IoDispatcher.postToLazyExecutor {
                if (adapter == null || messageDataSource == null) return@postToLazyExecutor
                // The scan only tells whether the message is present. The insert is always
                // reported at position 0, the newest end of the list.
                var index = -1
                for (position in 0 until messageDataSource!!.messages.size) {
                    if (messageDataSource!!.messages[position] == chatMessage) index = position
                }
                if (index != -1) {
                    adapter?.notifyItemInserted(0)
                    checkTopReached()
                    callback?.onSession(chatMessage)
                }
                IoDispatcher.postToIo {
                    updateConsumptionIndex()
                    // Messages with a blank id are never marked consumed, and a message is marked
                    // only while the list shows the newest item.
                    if (chatMessage.messageId.isBlank()) return@postToIo
                    val manager = recyclerView?.layoutManager as? LinearLayoutManager
                    if (manager != null && manager.findFirstVisibleItemPosition() == 0) markMessageConsumed(chatMessage.messageId)
                }
                // while paused, incoming messages increase the unread counter item
                val unreadHeader = StickyHeaderDecoration.getDecoration(recyclerView!!)
                if (unreadHeader != null) {
                    // A new message was just inserted at position 0, which pushes the unread
                    // header down one slot, so it is recreated at its old position plus one.
                    val position = unreadHeader.position + 1
                    var text = unreadHeader.text
                    if (paused && chatMessage.isRealMessage && chatMessage.sid != chatClient.id) {
                        // The header text must start with an integer count, as in "3 ..." becoming
                        // "4 ..."; any other first word makes toInt throw NumberFormatException.
                        val unreadCount = text.split(" ").first().toInt() + 1
                        text = "$unreadCount ${activityRef.get()!!.resources.getQuantityString(R.plurals.chat_messages_unread, unreadCount)}"
                    }
                    // If the header was recreated the work is done; otherwise a fresh header with
                    // a count of 1 is created at position 0 below.
                    if (recyclerView!!.createMessageItem(position, text) != null) return@postToLazyExecutor
                }
                if (paused && chatMessage.isRealMessage && chatMessage.sid != chatClient.id) {
                    recyclerView!!.createMessageItem(0, "1 ${activityRef.get()!!.resources.getQuantityString(R.plurals.chat_messages_unread, 1)}")
                }
            }
        }

        override fun onOlderMessagesLoaded(list: MutableList<ChatDbMessage>) {
            IoDispatcher.postToLazyExecutor {
                if (adapter == null) return@postToLazyExecutor
                if (list.isEmpty()) historyExhausted = true
                adapter?.updateLoadState(NetworkState.success)
                adapter!!.notifyItemRangeInserted(adapter!!.itemCount - list.size, list.size)
                IoDispatcher.postToIo { updateConsumptionIndex() }
            }
        }

        override fun onMessageUpdated(chatMessage: ChatDbMessage, position: Int) {
            IoDispatcher.postToLazyExecutor {
                adapter?.notifyItemChanged(position)
                checkTopReached()
            }
        }

        @SuppressLint("NotifyDataSetChanged")
        override fun onNewerMessagesLoaded(list: MutableList<ChatDbMessage>) {
            IoDispatcher.postToLazyExecutor {
                if (adapter == null) return@postToLazyExecutor
                // loadingMore follows channel availability and gates network sends in
                // persistAndSend.
                loadingMore = findChannel() != null
                adapter?.updateLoadState(NetworkState.success)
                adapter?.notifyDataSetChanged()
                IoDispatcher.postToIo {
                    updateLastReadMessage()
                    resendPendingMessages()
                    updateConsumptionIndex()
                }
                // Cleared so that the next tryLoadMessages can request newer messages again.
                loaded = false
            }
        }

        override fun onMessageRemoved(chatMessage: ChatDbMessage, position: Int) {
            IoDispatcher.postToLazyExecutor {
                adapter?.notifyItemRemoved(position)
            }
        }

        @SuppressLint("NotifyDataSetChanged")
        override fun onMessagesChanged(list: MutableList<ChatDbMessage>, clear: Boolean) {
            IoDispatcher.postToLazyExecutor {
                if (adapter == null) return@postToLazyExecutor
                adapter?.notifyDataSetChanged()
                recyclerView?.addOnScrollListener(scrollListener)
                adapter?.updateLoadState(NetworkState.success)
                if (messageDataSource == null) return@postToLazyExecutor
                // An empty page of real messages sets loadingMore, which skips tryLoadMessages
                // below.
                if (messageDataSource!!.messages.none { it.isRealMessage }) loadingMore = true
                // active must be set before flushQueuedMessages below, or onItemRemoved would put
                // every flushed message straight back into queuedMessages.
                active = true
                if (!loadingMore) tryLoadMessages()
                flushQueuedMessages()
                IoDispatcher.postToIo {
                    updateConsumptionIndex()
                    updateLastReadMessage()
                }
            }
        }
    }

    /**
     * Channel Socket Listener to listen events for specific channel
     */
    private var channelListener: ChannelListener? = object : ChannelListener {
        override fun onMessageRead(channel: Channel) {
            chatClient.storage?.joinChannel(channel) {
                updateConsumptionIndex()
                if (scrollAnchorId == null) {
                    // Captured only the first time; later read events do not move the anchor.
                    scrollAnchorId = channel.attachments.firstOrNull { it.userId == chatClient.id }?.message?.id
                }
                updateLastReadMessage()
            }
        }

        override fun onItemAdded(message: Message) {
            IoDispatcher.postToLazyExecutor {
                val roomId = chatClient.storage?.rooms?.get(channelRoomKey)?.id ?: return@postToLazyExecutor
                val chatDbMessage = ChatDbMessage(message).apply { sortIndex = roomId }
                chatClient.session?.saveMessage(chatDbMessage) {
                    messageDataSource?.upsertMessage(chatDbMessage)
                }
            }
        }

        override fun onItemRemoved(message: Message) {
            IoDispatcher.postToLazyExecutor {
                // These checks guard the !! on the room id below.
                if (channelRoomKey == null || chatClient.storage == null || chatClient.session == null || chatClient.storage?.rooms?.get(channelRoomKey)?.id == null) return@postToLazyExecutor
                // Until the first page has loaded, messages are queued. They are inserted at index
                // 0, so the flush handles the most recently received first.
                if (!active) { queuedMessages.add(0, message); return@postToLazyExecutor }

                val chatDbMessage = ChatDbMessage(message).apply { sortIndex = chatClient.storage?.rooms?.get(channelRoomKey)?.id!! }
                chatClient.session?.saveMessage(chatDbMessage) {
                    // The user's own messages are upserted; messages from others go through
                    // addMessage.
                    if (chatDbMessage.sid == chatClient.id)
                        messageDataSource?.upsertMessage(chatDbMessage)
                    else
                        messageDataSource?.addMessage(chatDbMessage)
                }
            }
        }

        override fun onItemUpdated(message: Message) {
            onItemAdded(message)
        }

        override fun onTextChanged(channel: Channel, userId: String) {
            if (userId == chatClient.id) return

            IoDispatcher.postToLazyExecutor {
                callback?.onReady(true)
            }
        }

        override fun onSubjectChanged(channel: Channel, userId: String) {
            if (userId == chatClient.id) return

            IoDispatcher.postToLazyExecutor {
                callback?.onReady(false)
            }
        }

        override fun onEvent(userPresenceEvent: UserPresenceEvent) {
            callback?.onUpdate(userPresenceEvent)
        }

        override fun onTitleChanged(userId: String) {
            IoDispatcher.postToIo { updateConsumptionIndex() }
        }

        override fun onWarning(userId: String) {
            IoDispatcher.postToIo { updateConsumptionIndex() }
        }
    }

    /**
     * Activity Lifecycle Observer
     */
    private var lifecycleListener: LifecycleEvents? = object : LifecycleEvents {
        override fun pause() {
            pause2()
        }

        override fun destroy() = release()
        override fun create() = Unit
        override fun stop() = Unit

        override fun resume() {
            // Forces a load, which bypasses the channel-exists check.
            paused = false
            tryLoadMessages(true)
        }

        override fun start() = Unit
    }

    /**
     * The room key is still needed by onRoomStructureChanged, so it is cleared afterwards. The
     * listener is removed before channelListener is nulled. A second call throws on
     * channelRoomKey!!.
     */
    private fun release() {
        (chatClient as ChatClient).chatManager = null
        // Removed before closing: a deleted channel is marked read, which would store it again here.
        findChannel()?.removeListener(channelListener!!)
        chatClient.closeChat(channelRoomKey!!, persistenceStrategy)
        callback = null
        channelRoomKey = null
        adapter?.detachRecyclerView()
        adapter = null
        recyclerView?.removeOnScrollListener(scrollListener)
        recyclerView?.adapter = null
        layoutManager = null
        recyclerView = null
        persistenceStrategy = null
        channelListener = null
    }

    /**
     * Registers with the client, resets MessageDiffCallback.lastSeen (shared across instances),
     * binds the lifecycle, then builds the list.
     */
    init {
        (chatClient as ChatClient).chatManager = this
        chatClient.pendingAlias = channelRoomStructureKey
        BaseMessageHolder.setLastSeen(null)
        LifecyleBinder.bind(activityRef.get()!!, lifecycleListener!!)
        setupRecyclerView()
    }

    private fun findChannel() = chatClient.storage?.channelsByKey?.get(channelRoomKey)

    private fun setupRecyclerView() {

        // Without a RecyclerView, no adapter or data source is created, so most message handlers
        // return early.
        recyclerView ?: return
        // The RecyclerView must already have a LinearLayoutManager, or this cast throws.
        layoutManager = recyclerView!!.layoutManager as LinearLayoutManager
        recyclerView!!.itemAnimator = null
        adapter = ChatMessageAdapter(chatClient)
        recyclerView!!.adapter = adapter

        // The room for channelRoomKey must already exist in the client config.
        val channel = chatClient.storage?.rooms!![channelRoomKey]!!
        val dataBoundary =
            MessageBoundaryCallback(channel, PrivatorChatDatabase.getDatabase(ContextRetainer.context)?.getMessageDao()!!, logger)

        messageDataSource = MessageHistory(
            chatClient,
            channel,
            PrivatorChatDatabase.getDatabase(ContextRetainer.context)?.getMessageDao()!!,
            dataBoundary
        ).apply {
            listener = dataListener
        }
        adapter!!.bindDataSource(messageDataSource!!)
    }

    /**
     * Newer messages are requested at most once until loaded is cleared, and only after the first
     * page is active. force skips the channel-exists check.
     */
    private fun tryLoadMessages(force: Boolean = false) {

        if (!loaded && active) {
            if (force || findChannel() != null) {
                loaded = true
                messageDataSource?.loadNewerMessages(findChannel())
            }
        }
    }

    /**
     * Shared by pause and disconnect. Clearing both flags lets the next load or refresh run again,
     * and it removes the unread header.
     */
    private fun resetState() {
        loadingMore = false
        loaded = false
        recyclerView?.let { StickyHeaderDecoration.detach(it) }
        messageDataSource?.reset()
    }

    private fun pause2() {
        paused = true
        resetState()
    }

    private fun checkTopReached() {
        if ((recyclerView?.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition() != 0) return
        recyclerView?.scrollToPosition(0)
        markVisibleMessagesConsumed()
    }

    /**
     * Marks the first real message with an id, at or after the first visible position, as
     * consumed, but only if it is strictly newer than the stored last-read message. A null
     * createdAt counts as 0. For example, 1000 against 900 is marked, while equal values are not.
     * Does nothing while paused.
     */
    private fun markVisibleMessagesConsumed() {
        // The list's layout is read here, on the main thread that lays it out; the rest runs on io.
        val firstVisibleItem = (recyclerView?.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition()
            ?.takeIf { it != RecyclerView.NO_POSITION } ?: return
        // A copy, as the adapter changes the list on this thread while io reads it.
        val messages = ArrayList(messageDataSource?.messages ?: return)
        IoDispatcher.postToIo {
            if (paused || messageDataSource == null || recyclerView == null) return@postToIo

            // Assumes adapter positions line up with indices in messages.
            val visibleMessage = messages.asSequence()
                .drop(firstVisibleItem)
                .find { it.isRealMessage && !it.messageId.isBlank() } ?: return@postToIo

            val channel = chatClient.storage?.rooms?.get(channelRoomKey) ?: return@postToIo
            val serverId = channel.serverId ?: return@postToIo
            val lastReadMessageId = PrivatorChatDatabase.getDatabase(ContextRetainer.context)?.getAttachmentDao()?.getThreadByKey(chatClient.id!!, serverId)?.messageSid ?: return@postToIo
            val lastReadMessage =
                PrivatorChatDatabase.getDatabase(ContextRetainer.context)?.getMessageDao()!!.getMessageById(lastReadMessageId) ?: return@postToIo
            if ((visibleMessage.createdAt ?: 0L) > (lastReadMessage.createdAt ?: 0L))
                markMessageConsumed(visibleMessage.messageId)
        }
    }

    private fun resendPendingMessages() {
        val roomId = chatClient.storage?.rooms?.get(channelRoomKey)?.id ?: return
        val messageDao = PrivatorChatDatabase.getDatabase(ContextRetainer.context)?.getMessageDao()!!
        // Pending messages are sent in the reverse of the DAO's order.
        for (message in messageDao.getMessagesByAuthor(roomId, chatClient.id!!).filter { it.createdAt == null }.reversed()) {
            persistAndSend(message, JSONObject(message.json), true)
        }
    }

    private fun updateLastReadMessage() {
        val dataSource = messageDataSource ?: return
        // If the newest real message is the user's own, nothing is unread: the header is removed
        // and the list scrolled to the newest item.
        if (dataSource.messages.firstOrNull { it.isRealMessage }?.sid == chatClient.id) {
            IoDispatcher.postToLazyExecutor {
                recyclerView?.let { StickyHeaderDecoration.detach(it) }
                recyclerView?.scrollToPosition(0)
                markVisibleMessagesConsumed()
            }
            return
        }
        val channel = chatClient.storage?.rooms?.get(channelRoomKey) ?: return
        val serverId = channel.serverId ?: return
        val lastSeenId = PrivatorChatDatabase.getDatabase(ContextRetainer.context)?.getAttachmentDao()?.getThreadByKey(chatClient.id!!, serverId)?.messageSid ?: return

        val isCurrentLastSeen = lastSeenId == scrollAnchorId
        val index = messageDataSource!!.messages.indexOfFirst { it.isRealMessage && it.messageId == lastSeenId }
        // index > 0 means newer items sit above the last-read message. No header is shown when the
        // message right above it is the user's own.
        if (index > 0) messageDataSource!!.messages.getOrNull(index - 1).let { previousMessage ->
            if (previousMessage?.sid == chatClient.id) return
            // shows the unread counter above the last read message and scrolls to it
            IoDispatcher.postToLazyExecutor {
                // If the item just above the last-read message is not a real message, the count
                // and header position step back by one. For example, last-read at index 3 with a
                // non-real item at 2 gives indexToUse 2, a header at 1 reading "2 ...", and
                // onBatch receives items 0 and 1.
                val indexToUse = if (previousMessage != null && !previousMessage.isRealMessage) index - 1 else index
                if (indexToUse == 0) return@postToLazyExecutor
                recyclerView!!.createMessageItem(indexToUse - 1, "$indexToUse ${activityRef.get()!!.resources.getQuantityString(R.plurals.chat_messages_unread, indexToUse)}")
                recyclerView!!.scrollToPosition(indexToUse - 1)
                callback?.onBatch(messageDataSource!!.messages.subList(0, indexToUse))
                markVisibleMessagesConsumed()
            }
        } else if (isCurrentLastSeen) recyclerView!!.let { StickyHeaderDecoration.detach(it) }
    }

    fun loadPreviousMessages() {
        val channel = chatClient.storage?.rooms!![channelRoomKey]!!
        chatClient.session?.getMessageAt(channel.id!!) { message ->
            message ?: return@getMessageAt
            dataListener.onMessageAdded(message)
        }
    }

    private fun updateConsumptionIndex() {
        val userId = chatClient.id ?: return
        // The other participant is the first "#"-separated part of the room key that differs from
        // the local id. With key "u1#u2" and local id "u1" this gives "u2". If no such part
        // exists, nothing is updated.
        val receiverUserId = channelRoomKey?.split("#")?.firstOrNull { it != userId } ?: return
        val channel = chatClient.storage?.rooms?.get(channelRoomKey) ?: return
        val serverId = channel.serverId ?: return
        val thread = PrivatorChatDatabase.getDatabase(ContextRetainer.context)?.getAttachmentDao()!!.getThreadByKey(receiverUserId, serverId) ?: return
        val serverTime = PrivatorChatDatabase.getDatabase(ContextRetainer.context)?.getMessageDao()!!.getMessageById(thread.messageSid)?.createdAt
        IoDispatcher.postToLazyExecutor {
            adapter?.setTimestamp(serverTime)
        }
    }

    /**
     * The last-read record is written locally before the server is told, and it stays even if the
     * server call fails.
     */
    fun markMessageConsumed(messageId: String) {
        IoDispatcher.postToIo {

            val channel = chatClient.storage?.rooms?.get(channelRoomKey) ?: return@postToIo
            val serverId = channel.serverId ?: return@postToIo
            PrivatorChatDatabase.getDatabase(ContextRetainer.context)?.getAttachmentDao()?.let {
                it.insertThread(MessageKey(serverId, chatClient.id!!, messageId))
            }

            findChannel()?.conversation?.loadStatus(messageId, object : ResultCallback<ChatChannel> {
                override fun onSuccess(result: ChatChannel) {
                    logger?.log(4096, message = "PRIVATOR CHAT CONTROLLER | consumption message index advanced to message id: $messageId")
                }

                override fun onError(error: ChatError?) {
                    logger?.error(4096, message = "PRIVATOR CHAT CONTROLLER | unable to update consumption message index advanced to message id: $messageId with error ${error?.message}")
                }

            })
        }
    }

    fun sendTextMessage(text: String) {
        // Text is dropped after close() or when the room has no id.
        if (chatClosed) return
        val channel = chatClient.storage?.rooms?.get(channelRoomKey) ?: return
        val roomId = channel.id ?: return
        // The text is stored in author. createdAt stays null, and the JSON carries the local send
        // time under a key built from the user id.
        val chatDbMessage = ChatDbMessage().apply {
            author = text
            serverTime = DateFormatter.currentUtcMillis()
            createdAt = null
            type = "text"
            sortIndex = roomId
            sid = chatClient.id ?: ""
        }
        val jsonObject = JSONObject().apply {
            put("pending_insertion_${chatClient.id!!}", chatDbMessage.serverTime!!)
            put("platformInfo", IntegrationInfo.toString())
        }
        chatDbMessage.json = jsonObject.toString()
        persistAndSend(chatDbMessage, jsonObject, false)
    }

    /**
     * Only new messages are added to the list at once. Resends (optimistic) are tracked once in
     * pendingMessages, so a second resend of an equal message is skipped. The network submit
     * happens only while the channel exists and loadingMore is set; otherwise the message is only
     * saved.
     */
    private fun persistAndSend(chatDbMessage: ChatDbMessage, jsonObject: JSONObject, optimistic: Boolean) = IoDispatcher.postToIo {
        synchronized(this@ChatController) {
            chatClient.session?.saveMessage(chatDbMessage) {
                if (!optimistic) messageDataSource?.addMessage(chatDbMessage)
                else {
                    if (pendingMessages.contains(chatDbMessage)) return@saveMessage
                    pendingMessages.add(chatDbMessage)
                }

                if (findChannel() == null || !loadingMore) return@saveMessage

                SendMessageRequest(
                    findChannel()!!.title,
                    chatDbMessage.author,
                    jsonObject.toString()
                ).also { request ->
                    findChannel()?.conversation?.submit(request, object : ResultCallback<Message> {
                        override fun onSuccess(result: Message) {
                            logger?.log(4096, message = "PRIVATOR CHAT CONTROLLER | message ${result.messageBody} ${result.messageId} sent over network successfully")
                            // The server's copy goes through onItemRemoved, which saves it and
                            // upserts it when it is the user's own message.
                            channelListener!!.onItemRemoved(result)
                        }

                        override fun onError(error: ChatError?) {
                            // A failed resend is dropped from pendingMessages so that a later
                            // resend of the same message is not skipped.
                            if (optimistic) pendingMessages.remove(chatDbMessage)
                            logger?.error(4096, message = "PRIVATOR CHAT CONTROLLER | message not sent over network with error: ${error?.message}")

                        }
                    })
                }
            }
        }
    }

    private fun flushQueuedMessages() {
        queuedMessages.forEach { channelListener?.onItemRemoved(it) }
        queuedMessages.clear()
    }

    fun setConnected(connected: Boolean) {
        // Repeated states are ignored, and a disconnect resets the load state.
        if (connected == this@ChatController.connected) return
        this@ChatController.connected = connected
        if (connected) callback?.onReset() else {
            resetState()
            callback?.onStop()
        }
    }

    fun stopTypingIndicator() {
       findChannel()?.reload()
    }

    fun close() {
        chatClosed = true
        callback?.onStart()
    }

    fun onChannelReady(localID: String) {
        // Other rooms and paused state are ignored. An empty adapter is refreshed (database, then
        // server), which activates the list; otherwise newer messages are loaded.
        if (localID != channelRoomKey || paused) return
        if (!(adapter?.hasNoMessages() ?: return)) tryLoadMessages()
        else messageDataSource?.refreshMessages(findChannel())

        if (findChannel() == null) return
        // Adds channelListener only if it is not already registered.
        findChannel()!!.listeners.contains(channelListener!!) {
            if (!it) channelListener?.let { findChannel()?.addListener(it) }
        }
        (messageDataSource?.networkDataSource as MessageBoundaryCallback).flushPending(findChannel()!!)
    }

    inner class ScrollListener : RecyclerView.OnScrollListener() {
        private var dragging = false

        /**
         * Marks the visible messages as read at the top and loads older messages once the last item is visible.
         */
        private fun onScrollSettled() {
            if (layoutManager == null) return
            if (layoutManager!!.findFirstVisibleItemPosition() == 0) markVisibleMessagesConsumed()
            val lastVisibleItem = layoutManager!!.findLastVisibleItemPosition()
            val itemCount = adapter?.itemCount ?: -1
            // With no adapter, itemCount is -1, so this never matches a visible item.
            if (lastVisibleItem == itemCount - 1 && messageDataSource?.isLoading == false) {
                IoDispatcher.postToLazyExecutor {
                    if (historyExhausted) return@postToLazyExecutor
                    adapter?.updateLoadState(NetworkState.runningLoadBefore)
                    messageDataSource?.loadOlderMessages(findChannel())
                }
            }
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // State 0 is idle and 1 is dragging; the keyboard is hidden once per drag gesture.
            if (newState != 0) {
                if (newState == 1 && !dragging) {
                    activityRef.get()?.let { ViewCompat.getWindowInsetsController(it.window.decorView)?.hide(WindowInsetsCompat.Type.ime()) }
                    dragging = !dragging
                }
            } else {
                markVisibleMessagesConsumed()
                dragging = false
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // Deferred to after the current layout pass so visible positions are up to date.
            recyclerView.post { onScrollSettled() }
        }
    }

    companion object

}
