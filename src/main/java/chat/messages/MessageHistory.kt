/*
 * Keeps one channel's in-memory message list, with newer entries inserted at index 0 and older
 * pages appended at the end, and fills it from a local database and a network boundary callback.
 * Day-divider entries of type "timestamp" are added through MessageTimestamps whenever pages are
 * merged. Public methods post their work to IoDispatcher, and the network source answers through
 * networkListener, which init registers as its callback. The flags isFetching, isReachedEnd and
 * isLoading carry state between these asynchronous steps, and each change to the list is reported
 * to the optional listener.
 */
package chat.messages

import app.channel.MessageDao
import app.chat.db.ChatDbChannel
import app.chat.db.ChatDbMessage
import app.io.thread.IoDispatcher
import app.messaging.Message
import chat.client.SyncClient
import org.json.JSONObject

/**
 * init overwrites networkDataSource.callback, so a boundary callback shared by two histories
 * reports only to the one created last.
 */
internal class MessageHistory(
    private val chatClient: SyncClient,
    private val dbChannel: ChatDbChannel,
    private val databaseDataSource: MessageDao,
    val networkDataSource: MessageBoundaryCallback,
) {
    private companion object {
        /**
         * Row limit for each database page; refreshMessages also compares its first page against
         * it to decide whether to load older rows at once.
         */
        private val pageSize = 50

        /**
         * Drops a duplicate divider at the end of messages before an older page is appended, but
         * only when messages ends in two timestamps and the incoming page's first real message
         * falls on the same day as the last real message already held.
         */
        private fun pruneTimestamps(
            history: MessageHistory,
            list: MutableList<ChatDbMessage>,
        ) {
            if (list.isEmpty()) {
                return
            }

            // Both of the last two entries must be timestamps; a single trailing divider is always
            // kept.
            if (history.messages.size >= 2 && history.messages[history.messages.size - 1].type == "timestamp") {
                val secondLast = history.messages[history.messages.size - 2]
                if (secondLast.type == "timestamp") {
                    val matchingTimestamp = history.messages.filter { it.isRealMessage }.lastOrNull() ?: return
                    val firstOfNextSession = list.firstOrNull { it.isRealMessage } ?: return
                    if (!MessageTimestamps.isSameDayAs(matchingTimestamp, firstOfNextSession)) {
                        return
                    }

                    // The last entry is known to be a timestamp here, so this finds the final
                    // index and the listener is told of that position.
                    var indexOfLast = history.messages.indexOfLast { t -> t.type == "timestamp" }
                    if (indexOfLast != -1) {
                        val removedMessage = history.messages.removeAt(indexOfLast)
                        history.listener?.onMessageRemoved(removedMessage, indexOfLast)
                    }
                }
            }
        }

        /**
         * Returns the real message nearest the end of messages, or null when the list holds only
         * dividers and loaders; it is used as the anchor for a network request for older messages.
         */
        private fun findLastPending(history: MessageHistory): ChatDbMessage? {
            var i = history.messages.size - 1
            while (i >= 0) {
                if (history.messages[i].isRealMessage) {
                    return history.messages[i]
                }
                i--
            }
            return null
        }
    }

    /**
     * Mixes real messages with divider and loader entries; onMessagesChanged replaces this
     * reference with a new list.
     */
    var messages: MutableList<ChatDbMessage> = ArrayList()
    var listener: MessageListener? = null
    /**
     * Set while an older-page load is in progress and cleared when one finishes, so it blocks
     * concurrent older loads rather than marking the channel's true end.
     */
    var isReachedEnd = false
    /**
     * Set by refreshMessages and cleared once database rows are found or the network delivers
     * onMessagesChanged, so only one refresh runs at a time.
     */
    var isFetching = false
    /**
     * Set only when the network returns an empty older page, after which loadOlderMessages does
     * nothing; reset does not clear it.
     */
    var isLoading = false
    /**
     * Held only while a task is posted; each task body runs later on the IO dispatcher without it.
     */
    val lock = Object()

    /**
     * Receives the network source's results; the single-message callbacks are ignored, and each
     * page callback posts its merge to the IO dispatcher.
     */
    private val networkListener = object : MessageListener {

        override fun onMessageAdded(chatMessage: ChatDbMessage) {}

        override fun onMessageUpdated(chatMessage: ChatDbMessage, onIndex: Int) {}

        override fun onMessageRemoved(chatMessage: ChatDbMessage, onIndex: Int) {}

        override fun onOlderMessagesLoaded(list: MutableList<ChatDbMessage>) {
            synchronized(lock) {
                IoDispatcher.postToIo {
                    pruneTimestamps(this@MessageHistory, list)

                    val modifiableList = list
                    // insertTimestamps adds dividers in place and returns the same list, so the
                    // listener below receives the page with its dividers.
                    val listWithTimestamps = MessageTimestamps.insertTimestamps(modifiableList)
                    messages.addAll(listWithTimestamps)
                    // An empty network page means there are no older messages, which stops further
                    // calls to loadOlderMessages.
                    isLoading = list.isEmpty()
                    listener?.onOlderMessagesLoaded(modifiableList)
                    isReachedEnd = false
                }
            }
        }

        override fun onNewerMessagesLoaded(list: MutableList<ChatDbMessage>) {
            synchronized(lock) {
                IoDispatcher.postToIo {
                    // The first real message is used as the newest held message for the day
                    // comparison below.
                    val lastSavedMessage = messages.firstOrNull { it.isRealMessage }

                    // Keeps only incoming messages whose messageId is not already in messages;
                    // each check scans the whole list.
                    var uniquePullNewData = ArrayList<ChatDbMessage>()
                    for (newMessage in list) {
                        val exists = this@MessageHistory.messages.any { item: ChatDbMessage ->
                            item.messageId == newMessage.messageId
                        }
                        if (!exists) {
                            uniquePullNewData.add(newMessage)
                        }
                    }

                    val filteredList = uniquePullNewData.toMutableList()
                    // Dividers are added only when the day of the incoming list's last element
                    // differs from the day of the held message.
                    val pager = if (lastSavedMessage == null || list.isEmpty()) {
                        filteredList
                    } else {
                        if (MessageTimestamps.isSameDayAs(lastSavedMessage, list.last())) {
                            filteredList
                        } else {
                            MessageTimestamps.insertTimestamps(filteredList)
                        }
                    }
                    // Reversing means the incoming list's last element ends up at messages[0],
                    // while the listener receives the order before reversal.
                    messages.addAll(0, pager.reversed())
                    listener?.onNewerMessagesLoaded(pager)
                }
            }
        }

        override fun onMessagesChanged(list: MutableList<ChatDbMessage>, isNew: Boolean) {
            synchronized(lock) {
                IoDispatcher.postToIo {
                    val arrayList = ArrayList<ChatDbMessage>()
                    // With a non-empty server list only real messages are kept, so dividers are
                    // rebuilt from scratch; with an empty one only the two loader types are
                    // dropped.
                    if (messages.size > 0) {
                        fun checkType(m: ChatDbMessage): Boolean {
                            val key = "before_loader"
                            return if (list.isNotEmpty()) {
                                m.isRealMessage
                            } else {
                                m.type != key && m.type != "empty_loader"
                            }
                        }

                        messages = messages.filter { checkType(it) }.toMutableList()
                        // Old messages whose id appears in the server list are dropped, so the
                        // server copy wins: old [m1, m2] plus server [m2', m3] gives [m1, m2',
                        // m3].
                        list.map { it.messageId }.also { messageIds ->
                            for (oldMessage in messages) {
                                // Filter out any of the old messages that already exist in the
                                // results we retrieved from the server
                                val chatMessageId = oldMessage.messageId
                                if (!messageIds.contains(chatMessageId)) {
                                    arrayList.add(oldMessage)
                                }
                            }
                        }
                    }
                    arrayList.addAll(list)

                    // Add the timestamp messages
                    val withTimestamps = MessageTimestamps.insertTimestamps(arrayList)

                    messages.clear()
                    messages.addAll(withTimestamps)
                    // The clear flag is always passed as true, whatever isNew was.
                    listener?.onMessagesChanged(withTimestamps, true)
                    // Cleared here once the network result is in, which lets the next refreshMessages run.
                    isFetching = false
                }
            }
        }
    }

    init {
        networkDataSource.callback = networkListener
    }

    /**
     * Adds a divider at index 0 first when the new message falls on a different day from
     * messages[0], which may itself be a divider.
     */
    fun addMessage(chatMessage: ChatDbMessage) {
        synchronized(lock) {
            IoDispatcher.postToIo {
                if (messages.size > 0) {
                    val todayMessage = messages[0]
                    if (!MessageTimestamps.isSameDayAs(todayMessage, chatMessage)) {
                        val timestamp = MessageTimestamps.newTimestampMessage(
                            chatMessage.getSortTime(),
                            chatMessage.sortIndex
                        )
                        messages.add(0, timestamp)
                        listener?.onMessageAdded(timestamp)
                    }
                } else {
                    // On an empty history the divider is added and the listener is told of it.
                    messages.add(
                        0,
                        MessageTimestamps.newTimestampMessage(
                            chatMessage.getSortTime(),
                            chatMessage.sortIndex
                        )
                    )
                    listener?.onMessageAdded(messages[0])
                }
                // upsertMessage posts a further task, so the message is inserted after this task
                // ends.
                upsertMessage(chatMessage)
            }
        }
    }

    /**
     * Matches the incoming message to a held one by an equal, non-zero "pending_insertion_" value
     * keyed by the client id, and updates that entry in place; otherwise it inserts the message at
     * index 0.
     */
    fun upsertMessage(chatMessage: ChatDbMessage) {
        synchronized(lock) {
            IoDispatcher.postToIo {
                var match: ChatDbMessage? = null
                for (i in messages.indices) {
                    // optLong yields 0 when the key is missing, so messages without the field
                    // never match; malformed json makes JSONObject throw.
                    val existingPending = JSONObject(messages[i].json).optLong("pending_insertion_" + chatClient.id)
                    val newPending = JSONObject(chatMessage.json).optLong("pending_insertion_" + chatClient.id)

                    // Find the existing pending message
                    if (existingPending != 0L && newPending != 0L && existingPending == newPending) {
                        match = messages[i]
                        break
                    }
                }
                if (match != null) {
                    // Update the previously inserted pending message
                    val ind = messages.indexOf(match)
                    // Only createdAt, messageId and author are copied; the held object stays in
                    // the list at the same index.
                    match.createdAt = chatMessage.createdAt
                    match.messageId = chatMessage.messageId
                    match.author = chatMessage.author
                    listener?.onMessageUpdated(match, ind)
                } else {
                    messages.add(0, chatMessage)
                    listener?.onMessageAdded(chatMessage)
                }
            }
        }
    }

    fun loadOlderMessages(message: Message?) {
        // Checked before posting and again inside the task, because the flag can change in
        // between.
        if (isReachedEnd) {
            return
        }

        synchronized(lock) {
            IoDispatcher.postToIo {
                val channelId: Long = dbChannel.id ?: return@postToIo
                if (isReachedEnd) {
                    return@postToIo
                }

                // If we only have one item in the list and it's not a real message,
                // we know there are no other messages for this channel
                if (messages.size == 1 && !messages[0].isRealMessage) {
                    listener?.onOlderMessagesLoaded(ArrayList())
                    return@postToIo
                }

                // Nothing more to load
                if (isLoading) {
                    return@postToIo
                }

                // Set before the database query as an in-flight guard; each path below that
                // finishes the load clears it again.
                isReachedEnd = true
                // Get the last message in the list that is a real message
                var lastRealMessage: ChatDbMessage? = null
                var i = messages.size - 1
                while (i >= 0) {
                    if (messages[i].isRealMessage && messages[i].createdAt != null) {
                        lastRealMessage = messages[i]
                        break
                    }
                    i--
                }
                // With no real message that has a createdAt there is no anchor, so an empty page
                // is reported.
                lastRealMessage ?: run {
                    listener?.onOlderMessagesLoaded(ArrayList())
                    isReachedEnd = false
                    return@postToIo
                }

                // Get the rows from before the last real message
                val dataSource = databaseDataSource
                // The query is anchored at the oldest held message's createdAt and limited to
                // pageSize rows.
                val olderList = dataSource.getMessagesInRange(
                    channelId,
                    lastRealMessage.createdAt ?: -1L,
                    pageSize
                )
                val listWithTimestamps = MessageTimestamps.insertTimestamps(olderList.toMutableList())
                val modifiableList = listWithTimestamps
                if (modifiableList.isEmpty()) {
                    if (messages.isNotEmpty()) {
                        // Nothing older in the database, so ask the network source
                        val lastPendingMessage = findLastPending(this@MessageHistory)
                        // isReachedEnd stays true here until the network's onOlderMessagesLoaded
                        // clears it.
                        if (lastPendingMessage != null) {
                            networkDataSource.onItemAtEnd(message, lastPendingMessage)
                        }
                    }
                } else {
                    pruneTimestamps(this@MessageHistory, listWithTimestamps)
                    messages.addAll(listWithTimestamps)
                    listener?.onOlderMessagesLoaded(listWithTimestamps)
                    isReachedEnd = false
                }
            }
        }
    }

    fun refreshMessages(message: Message?) {
        synchronized(lock) {
            IoDispatcher.postToIo {
                // Already syncing
                if (isFetching) {
                    return@postToIo
                }

                val channelId: Long = dbChannel.id ?: return@postToIo
                isFetching = true
                // Long.MAX_VALUE as the anchor makes this the newest page of the channel.
                val insertList = MessageTimestamps.insertTimestamps(databaseDataSource.getMessagesInRange(
                    channelId,
                    Long.MAX_VALUE,
                    pageSize
                ).toMutableList())

                // The !! on chatClient.id throws when the client has no id.
                val pendingMatchList = databaseDataSource.getMessagesByAuthor(dbChannel.id!!, chatClient.id!!)
                val pendingMatchListItems = pendingMatchList.toList()
                // Pending rows go before the database page, and messages is appended to rather
                // than cleared.
                messages.addAll(pendingMatchListItems + insertList)

                // Check if there are any
                if (insertList.isEmpty()) {
                    // There are no items in the database, so ask the network source
                    networkDataSource.onZeroItems(message)

                    // We have pending items to give to the listener
                    if (pendingMatchListItems.isNotEmpty()) {
                        listener?.onMessagesChanged(messages, false)
                    }
                } else {
                    // Merge the database and pending messages and give results
                    listener?.onMessagesChanged(messages, false)
                    isFetching = false
                    // For example, 30 rows with a pageSize of 50 means the page was short, so an
                    // older load is posted at once.
                    if (insertList.size < pageSize) {
                        // Automatically load older if there were fewer than
                        // pageSize items in the results
                        loadOlderMessages(message)
                    }
                }
            }
        }
    }

    /**
     * Adds database rows newer than messages[0], then always asks the network for rows newer than
     * the database's latest message, so the listener can hear onNewerMessagesLoaded twice.
     */
    fun loadNewerMessages(message: Message?) {
        synchronized(lock) {
            IoDispatcher.postToIo {
                // Get newer messages from the database first
                dbChannel.id ?: return@postToIo

                // This is simply the first entry and can be a divider; its createdAt, or else its
                // serverTime, sets the lower bound of the query.
                val lastRealMessage: ChatDbMessage? = messages.firstOrNull()
                if (lastRealMessage != null) {
                    val time = if (lastRealMessage.createdAt != null) {
                        lastRealMessage.createdAt as Long
                    } else {
                        lastRealMessage.serverTime as Long
                    }

                    val newer = databaseDataSource.getMessagesSince(dbChannel.id!!, time).toMutableList()
                    val pager = if (newer.isEmpty()) {
                        newer
                    } else {
                        // messages cannot be empty here, since the first entry exists, so only the
                        // day comparison decides.
                        if (messages.isEmpty() || MessageTimestamps.isSameDayAs(newer.last(), lastRealMessage)) {
                            newer
                        } else {
                            MessageTimestamps.insertTimestamps(newer)
                        }
                    }
                    // Unlike the network path, these rows are inserted without being reversed.
                    messages.addAll(0, pager)
                    listener?.onNewerMessagesLoaded(pager)
                }

                // Get the latest message from the database
                val dataSource = databaseDataSource
                val latest = dataSource.getLatestMessage(dbChannel.id!!)
                if (latest == null) {
                    listener?.onNewerMessagesLoaded(ArrayList())
                    return@postToIo
                }

                // Let the network source load from the latest message
                networkDataSource.onItemAtFront(message, latest)
            }
        }
    }

    /**
     * Runs directly, not on the IO dispatcher; it leaves messages and isLoading unchanged.
     */
    fun reset() {
        isReachedEnd = false
        isFetching = false
        networkDataSource.reset()
    }
}
