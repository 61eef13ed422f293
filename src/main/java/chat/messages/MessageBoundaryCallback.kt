/*
 * Fetches pages of chat messages from the channel's conversation when the shown list reaches an
 * edge, stores the ones the DAO lacks and reports them to a MessageListener. Each load checks a
 * busy flag inside an IO task, makes one network call, stores the results on the IO thread through
 * insertMissingMessages and delivers them on the lazy executor. Requests made without a channel
 * wait in pending until flushPending replays them. Newer messages come from loadOlder, which calls
 * itself again while full pages keep arriving.
 */
package chat.messages

import app.chat.db.ChatDbChannel
import app.chat.db.ChatDbMessage
import app.channel.MessageDao
import app.io.thread.IoDispatcher
import logging.PriorityLogger
import app.messaging.Message
import app.util.DateFormatter
import chat.client2.ChatError
import chat.client2.ResultCallback
import app.chat.model.Message as ChatMessage
import chat.response.GetMessagesDiffPaginatedResponse
import chat.response.GetMessagesListPaginatedResponse
import logging.log

internal class MessageBoundaryCallback(private val dbChannel: ChatDbChannel, private val dao: MessageDao?,
         val logger: PriorityLogger?) {

    var callback: MessageListener? = null

    /**
     * Checked and set inside the IO task. It is cleared on success or error, so only one first
     * load runs at a time.
     */
    private var loadingFirst = false
    /**
     * loadingAfter and loadingBefore block repeat loads in each direction. They are public so the
     * companion's loadOlder can clear loadingAfter.
     */
    var loadingAfter = false
    var loadingBefore = false

    private val tag = "ACME BOUNDARY PAGED LIST"

    /**
     * Keyed by request name, so a later call of the same kind replaces the cached message. The
     * onZeroItemsLoaded entry holds null.
     */
    private val pending = HashMap<String, ChatDbMessage?>()
    // Ids of messages for which older messages have already been requested
    val loadedIds = mutableListOf<String>()
    /**
     * Id of the last message whose newer messages were requested. A second request for that id is
     * ignored until reset or a failed load clears it.
     */
    var lastRequestedId = ""

    /**
     * Loads the first page of messages for an empty chat
     */
    fun onZeroItems(channel: Message?) {
        // Without a channel the request is cached and replayed by flushPending.
        if (channel == null) {
            pending["onZeroItemsLoaded"] = null
            return
        }

        IoDispatcher.postToIo foo@{
            if (loadingFirst) return@foo else loadingFirst = true
            logger?.log(4096, message = "$tag | performing first network load for empty chat " + channel.id)
            channel.conversation.loadById(50, object : ResultCallback<GetMessagesListPaginatedResponse> {
                override fun onSuccess(result: GetMessagesListPaginatedResponse) {
                    loadingFirst = false
                    // An empty first page is still reported to the listener, as an empty list.
                    if (result.messages.isEmpty()) {
                        IoDispatcher.postToLazyExecutor {
                            callback?.onMessagesChanged(mutableListOf(), true)
                        }
                        return
                    }

                    IoDispatcher.postToIo {
                        val dbMessages = insertMissingMessages(this@MessageBoundaryCallback, result.messages)
                        IoDispatcher.postToLazyExecutor {
                            callback?.onMessagesChanged(dbMessages, true)
                        }
                    }
                }

                override fun onError(error: ChatError?) {
                    loadingFirst = false
                }
            })
        }
    }

    /**
     * Loads the messages before the given one
     */
    fun onItemAtEnd(channel: Message?, message: ChatDbMessage) {
        if (channel == null) {
            // Without a channel the request is cached and replayed by flushPending.
            pending["onItemAtEndLoaded"] = message
            return
        }

        IoDispatcher.postToIo foo@{
            // Skips placeholder entries, skips when an older-page load is already running, and
            // skips messages whose older page was already fetched.
            if (!message.isRealMessage || loadingBefore || message.messageId in loadedIds) return@foo
            loadingBefore = true
            logger?.log(4096, message = "$tag | performing network load for messages before id: " + message.messageId)

            channel.conversation.loadByName(message.messageId, object : ResultCallback<GetMessagesListPaginatedResponse> {
                override fun onSuccess(result: GetMessagesListPaginatedResponse) {
                    IoDispatcher.postToIo {
                        // The id is added on success and removed on error, so only a successful
                        // fetch stops the same message from being requested again.
                        loadedIds.add(message.messageId)
                        val items = insertMissingMessages(this@MessageBoundaryCallback, result.messages)
                        IoDispatcher.postToLazyExecutor {
                            callback?.onOlderMessagesLoaded(items)
                            // Cleared only after delivery on the lazy executor. Until the listener
                            // has this page, no new older-page load can start.
                            loadingBefore = false
                        }
                    }
                }

                override fun onError(error: ChatError?) {
                    loadedIds.remove(message.messageId)
                    callback?.onOlderMessagesLoaded(mutableListOf())
                    loadingBefore = false
                }
            })
        }
    }

    /**
     * Loads the messages newer than the given one
     */
    fun onItemAtFront(channel: Message?, message: ChatDbMessage) {
        // Without a channel the request is cached and replayed by flushPending.
        pending["onItemAtFrontLoaded"] = message
        // The request is always cached first. With a channel it then runs through flushPending,
        // which also replays any other waiting requests.
        if (channel != null) flushPending(channel)
    }

    /**
     * Replays the requests cached while no channel was available
     */
    fun flushPending(channel: Message) {
        // Each waiting request is replayed once, and the map is emptied afterwards. The replayed
        // calls re-check their busy flags, so a request replayed while a load is running is
        // dropped, not cached again.
        for ((key, _) in pending) {
            when (key) {
                "onZeroItemsLoaded" -> onZeroItems(channel)
                "onItemAtEndLoaded" -> {
                    val message = pending["onItemAtEndLoaded"]!!
                    onItemAtEnd(channel, message)
                }
                "onItemAtFrontLoaded" -> {
                    val message = pending["onItemAtFrontLoaded"]!!
                    IoDispatcher.postToIo foo@{
                        if (channel == null) {
                            pending["onItemAtFrontLoaded"] = message
                            return@foo
                        }
                        // Blocked by the busy flag and by message id: asking twice for newer
                        // messages after the same id does nothing until lastRequestedId is
                        // cleared.
                        if (loadingAfter || lastRequestedId == message.messageId) return@foo
                        loadingAfter = true
                        lastRequestedId = message.messageId

                        logger?.log(4096, message = "$tag | performing network load for new messages after id: " + message.messageId)
                        loadOlder(this@MessageBoundaryCallback, channel, message, null)
                    }
                }
            }
        }
        pending.clear()
    }

    /**
     * Clears the busy flags and lastRequestedId but keeps loadedIds and pending, so older pages
     * already fetched are still not requested again.
     */
    fun reset() {
        loadingAfter = false
        loadingBefore = false
        loadingFirst = false
        lastRequestedId = ""
    }

    companion object {
        // Loads the messages updated after the given one, continuing while full pages of 50 arrive
        fun loadOlder(boundary: MessageBoundaryCallback, channel: Message?,
                      messageId: ChatDbMessage, messages: MutableList<ChatDbMessage>?) {
            var messages = messages
            if (messages == null) messages = arrayListOf()
            channel?.conversation?.let { conversation ->
                val timeStamp = messageId.updatedAt ?: messageId.createdAt
                // Pages by time: the key is the message's updatedAt, or its createdAt when
                // updatedAt is null, formatted as ISO. At least one of the two must be set.
                conversation.loadByKey(DateFormatter.formatIso(timeStamp!!), object : ResultCallback<GetMessagesDiffPaginatedResponse> {
                    override fun onSuccess(result: GetMessagesDiffPaginatedResponse) {
                        IoDispatcher.postToIo {
                            val loadedItems = insertMissingMessages(boundary, result.messages)
                            messages.addAll(loadedItems)

                            // Example: a page of 50 with 3 new messages calls loadOlder again from
                            // the last accumulated message. A page of 20, or a full page with
                            // nothing new, ends the chain and delivers everything gathered in one
                            // callback.
                            if (loadedItems.isNotEmpty() && result.messages.size >= 50) {
                                loadOlder(boundary, channel, messages.last(), messages)
                            } else {
                                IoDispatcher.postToLazyExecutor {
                                    boundary.callback?.onNewerMessagesLoaded(messages)
                                    boundary.loadingAfter = false
                                }
                            }
                        }
                    }

                    // A failure at any step reports an empty list, dropping pages gathered earlier
                    // in the chain. It also clears lastRequestedId so the same message can be
                    // requested again.
                    override fun onError(pub: ChatError?) {
                        boundary.callback?.onNewerMessagesLoaded(mutableListOf())
                        boundary.loadingAfter = false
                        boundary.lastRequestedId = ""
                    }
                })
            }
        }

        /**
         * Converts each response message and keeps only those whose id the DAO does not yet hold,
         * giving each one the channel row's id as sortIndex. Kept entries are added at the front,
         * so they come out in reverse order: for [a, b, c] with b already stored, it returns and
         * inserts [c, a]. Null or empty input returns an empty list without touching the DAO.
         */
        fun insertMissingMessages(
            boundary: MessageBoundaryCallback,
            list: List<ChatMessage>?
        ): MutableList<ChatDbMessage> {
            val dbMessages = mutableListOf<ChatDbMessage>()
            if (list == null || list.isEmpty()) return dbMessages

            for (msg in list) {
                val dbEntry = ChatDbMessage(msg)
                val dbMessage = boundary.dao!!.getMessageById(dbEntry.messageId)
                if (dbMessage == null) {
                    dbEntry.sortIndex = boundary.dbChannel.id!!
                    dbMessages.add(0, dbEntry)
                }
            }
            for (msg in dbMessages) boundary.dao!!.insertAndGetId(msg)
            return dbMessages
        }
    }
}
