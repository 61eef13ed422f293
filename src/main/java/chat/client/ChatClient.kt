/*
 * Drives one user's chat connection. connect stores the user id and token and builds the local
 * channel and message repositories. A ChatSession is opened once the channel storage reports it is
 * open. Within the class, updateState is the only writer of state; it notifies the registered
 * connection observers, and reaching StoppedState replays any pending channel opening. Session
 * events arrive in clientListener and storage events in storageListener, and both lead back to
 * updateState, releaseClient or disconnectWith. Requests that cannot complete yet are kept in
 * pendingRoom or pendingChannels, and both are emptied whenever the session is released.
 */
package chat.client

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwner
import app.auth.HostConfig
import app.channel.ChannelRegistry
import app.channel.ChannelRepository
import app.channel.MessageRepository
import app.channel.MessageStorageAction as PersistenceStrategy
import app.channel.SessionListener
import app.chat.db.ChatDbChannel
import app.chat.db.ChatDbMessage
import app.chat.request.ChatOpeningRequest
import app.chat.request.RetrieveLastMessagesRequest
import app.chat.request.UserProfile
import app.chat.request2.ChannelAddRequest
import errors.UserDisabledException
import app.io.thread.IoDispatcher
import app.chat.model.Message
import app.prefs.GlobalPrefs
import logging.log
import socket.auth.TokenExpiredException
import app.token.TokenHolder
import app.util.DateFormatter
import app.chat.InternalChannel
import app.chat.model.LoggedUser
import app.messaging.Message as ChatChannel
import chat.client2.ChatError
import chat.client2.ChatSession
import chat.client2.OnChannelAddedObserver as ClientListener
import chat.client2.ConnectionState as ClientState
import chat.client2.ResultCallback
import chat.response.UserPresenceEvent
import chat2.NotificationIncomingChatMessage
import chat2.NotificationResponse
import com.privator.android_chat_sdk.commons.ConnectionStatusChangeReceiver
import com.privator.android_chat_sdk.persistence.PrivatorChatDatabase
import com.privator.android_chat_sdk.utils.ForegroundBackgroundOperationsDispatcher
import com.calmevo.collaboration_suite_utils.ContextRetainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import java.util.Date
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * A class representing a chat client
 * @param configuration [HostConfig]
 */

internal class ChatClient(
    val configuration: HostConfig,
) : SyncClient {
    /**
     * Prefs must be initialized before connect reads the stored user id or the CONNECTED handler
     * writes it.
     */
    init {
        GlobalPrefs.init(ContextRetainer.context, KEY_PREFS)
    }

    /**
     * The logged-in user id set by connect; it is compared with the id the session reports and
     * combined with an alias to build room keys.
     */
    override var id: String? = null

    /**
     * Becomes true the first time the channel storage opens and is not reset here. subscribeTo
     * does nothing until then, and connect uses it to decide whether to wait for IdleState or
     * connect at once.
     */
    private var active = false

    var pendingAlias: String? = null

    var chatManager: ChatController? = null

    /**
     * An opening request that is replayed through subscribeTo whenever the state becomes
     * StoppedState; its ready listener is detached whenever the request is dropped.
     */
    var pendingRoom: ChatOpeningRequest? = null

    var chatSdkClient: ChatSession? = null
        private set

    override var storage: ChannelRegistry? = null

    override var session: MessageRepository? = null

    /**
     * The pending delayed reconnect; every teardown path cancels it and sets it to null.
     */
    private var reconnectJob: Job? = null

    private var retryCount: Int = 0

    /**
     * Access token kept for connectClient; a session is only built while it is non-null.
     */
    private var jwt: String? = null

    /**
     * Starts in ActiveState, which the guards in disconnect, fetchLastUnreadMessage and
     * handleNotification treat as not connected.
     */
    override var state: ConnectionState = ConnectionState.ActiveState

    /**
     * Unread-message requests made before StoppedState, at most one per alias; drained by
     * storageListener.onError and cleared on release.
     */
    private val pendingChannels = mutableListOf<RetrieveLastMessagesRequest>()

    /**
     * Lenient and ignoring unknown keys, so notification payloads with extra fields still decode.
     */
    private val json = lazy {
        Json {
            isLenient = true
            ignoreUnknownKeys = true
            useAlternativeNames = true
            encodeDefaults = false
        }
    }

    private val lifecycleObserver = lazy { ForegroundBackgroundOperationsDispatcher() }

    /**
     * Used only by retryWithDelayFactor; the cached thread pool is created on the first retry.
     */
    private val scope = lazy {
        CoroutineScope(Executors.newCachedThreadPool().asCoroutineDispatcher())
    }

    // Waits for the storage to be ready, then connects once
    private val connectionObserver: ConnectionListener = object : ConnectionListener {
        override fun onOpen() {}

        override fun onHeartbeat(date: Date) {}

        override fun onStateChange(status: ConnectionState) {
            // Only IdleState, set when the storage first opens, triggers this. Removing itself
            // before connecting means the ClosedState that connectClient sets does not reach it
            // again.
            if (status !is ConnectionState.IdleState) return

            this@ChatClient.removeListener(this)
            this@ChatClient.connectClient()
        }
    }

    private val messageListeners =
        lazy { IncomingMessageBroadcaster() }

    private val observerManager =
        lazy { TokenListenerBroadcaster() }

    private val storageListener = object : SessionListener {
        override fun onOpen() {
            // The active flag makes IdleState get published only on the first open.
            if (active) return
            active = true
            updateState(ConnectionState.IdleState)
        }

        override fun onClose() {
            if (state is ConnectionState.IdleState && state !is ConnectionState.ActiveState) updateState(ConnectionState.StoppedState)
        }

        // Called with a local channel id. The first queued unread request whose alias occurs
        // anywhere in that id, by substring, is fetched now; for example, a queued alias "bob"
        // matches any local id containing "bob".
        override fun onError(localID: String) {
            chatManager?.onChannelReady(localID)

            if (pendingChannels.isEmpty()) return

            val opening = pendingChannels.find { localID.contains(it.alias) }
            opening?.let { fetchLastUnreadMessage(it.alias, it.onLastUnreadMessage!!) }
        }
    }

    private val clientListener = object : ClientListener {

        // Token expiry tears everything down and returns to ActiveState. Registered observers are
        // told through onOpen before the teardown starts.
        override fun onTokenExpired() {
            configuration.logger?.verbose(4096, message = "$LOG_TAG | token has expired")
            observerManager.value.onOpen()
            reconnectJob?.cancel()
            reconnectJob = null
            storage?.release()
            releaseClient { updateState(ConnectionState.ActiveState) }
        }

        // Relays the expiry time to observers through onHeartbeat without changing state.
        override fun onTokenAboutToExpire(expiresAt: Date) {
            configuration.logger?.verbose(4096, message = "$LOG_TAG | token is about to expire")
            observerManager.value.onHeartbeat(expiresAt)
        }

        // An incoming message is matched to a stored channel whose title equals the message's
        // channel id. Messages for unknown channels, or that arrive while no session exists, are
        // dropped, and shouldNotify decides whether message listeners get a sync.
        override fun onMessage(message: Message) {
            configuration.logger?.verbose(4096, message = "$LOG_TAG | channel updated...")
            configuration.logger?.debug(4096, message = "$LOG_TAG | channel  ${message.channelId} message added: ${message.messageBody}")

            if (chatSdkClient == null) return
            val room = storage?.channelsByKey?.values?.find { it.title == message.channelId } ?: return
            val channelKey = storage?.getChannelId(room) ?: return

            if (!shouldNotify(channelKey)) return
            syncMessages(room, messageListeners.value, null)
        }

        override fun onChatError(error: ChatError) {
            configuration.logger?.error(4096, message = "$LOG_TAG | client error ${error.description}")
            releaseClient { updateState(ConnectionState.ActiveState.DisconnectedState) }
        }

        // Maps the failure to the reason passed to disconnectWith: an expired token gives
        // ReconnectingState, a disabled user gives ConnectingState, and anything else gives
        // DisconnectedState.
        override fun onError(throwable: Throwable) {
            configuration.logger?.error(4096, message = "$LOG_TAG | authentication error $throwable")

            val currentState = when (throwable) {
                is TokenExpiredException -> ConnectionState.ActiveState.ReconnectingState
                is UserDisabledException -> ConnectionState.ActiveState.ConnectingState
                else -> ConnectionState.ActiveState.DisconnectedState
            }

            disconnectWith(currentState)
        }

        override fun onChannelAdded(channel: ChatChannel) {
            storage?.renameChannel(chatSdkClient!!, channel, storage!!.getChannelId(channel)!!)
        }

        // runCatching swallows any failure here, including a null session. When the removed
        // channel's member key equals pendingAlias, the open chat is closed.
        override fun onChannelRemoved(channel: ChatChannel) {
            runCatching {
                storage?.removeChannel(chatSdkClient!!, channel, null)
                val room = storage?.createRoomKey(channel.status.members.map { it.userId })
                if (room == pendingAlias) chatManager?.close()
            }
        }

        override fun onPresence(userPresenceEvent: UserPresenceEvent) {
            //noop
        }

        // Translates session states into ConnectionState. CONNECTED runs the setup below and ends
        // in StoppedState, FAILED and UNINITIALIZED go back to ActiveState, and CONNECTING and
        // RECONNECTING map to ClosedState.
        override fun onStateChanged(connectionState: ClientState) {
            when (connectionState) {
                ClientState.CONNECTED -> {
                    val connectedId = chatSdkClient?.getLoggedUser()?.userId
                    // A session logged in as a user other than id is dropped, with ConnectedState
                    // as the reason.
                    if (connectedId != id) {
                        disconnectWith(ConnectionState.ActiveState.ConnectedState)
                        return
                    }

                    // Saved so the next connect can tell whether the user changed and the cache
                    // must be wiped.
                    GlobalPrefs.putString(USER_ID_KEY, id!!)

                    configuration.logger?.verbose(4096, message = "$LOG_TAG | client created...")
                    configuration.logger?.debug(4096, message = "$LOG_TAG | client created $chatSdkClient")

                    if (state is ConnectionState.ActiveState && state !is ConnectionState.ActiveState.ConnectingState)
                        releaseClient {}

                    (storage as? ChannelRepository)?.onChatConnected(chatSdkClient!!)

                    // StoppedState is the ready state. updateState replays pendingRoom at this
                    // point, and the retry bookkeeping is reset right after.
                    updateState(ConnectionState.StoppedState)
                    reconnectJob = null
                    retryCount = 0

                    if (chatManager == null && pendingAlias == null) return

                    // Looks for an existing channel whose member key equals pendingAlias; if none
                    // exists and no opening is pending, the chat controller is closed.
                    val previousRoom = chatSdkClient!!.getChannelStorage().messages.find { room ->
                        pendingAlias == storage?.createRoomKey(room.status.members.map { it.userId })
                    }

                    if (previousRoom == null) {
                        if (pendingRoom == null) chatManager?.close()
                    }
                }
                ClientState.FAILED,
                ClientState.UNINITIALIZED -> updateState(ConnectionState.ActiveState)
                ClientState.CONNECTING,
                ClientState.RECONNECTING -> updateState(ConnectionState.ClosedState)
                else -> Unit
            }
        }
    }

    /**
     * Hands the payload's data to onParsed only when the event version is listed in
     * supportedVersions and data is present; those two failures are logged and return quietly.
     * runCatching is inline, so those returns leave the function. Any exception from decoding or
     * from onParsed is rethrown by error as an IllegalStateException with its message.
     */
    private fun parseNotification(payload: String, onParsed: (NotificationIncomingChatMessage) -> Unit) {
        runCatching {
            configuration.logger?.info(4096, message = "Parsing notification payload...")
            configuration.logger?.debug(4096, message = "Parsing notification payload:\n$payload")
            val response = json.value.decodeFromString<NotificationResponse>(payload)
            if (!supportedVersions.contains(response.event_version)) {
                configuration.logger?.error(
                    4096,
                    message = "Failed to handle this notification! Does not support ${response.event_version} version of Notification API.\nPlease forward notifications with $supportedVersions version."
                )
                return
            }
            val data = response.data
            if (data == null) {
                configuration.logger?.error(4096, message = "Failed to parse the notification payload!!")
                return
            }
            configuration.logger?.info(4096, message = "Notification parsed successfully.")
            onParsed(data)
        }.exceptionOrNull()?.let { error(it.message ?: "Failed to parse the notification payload!!") }
    }

    /**
     * Resolves the channel key on the IO dispatcher and starts paging from the newest messages; a
     * channel without a key is skipped.
     */
    private fun syncMessages(channel: ChatChannel, listener: MessageListener?, onLastUnreadMessage: OnLastUnreadMessageListener?) {
        IoDispatcher.postToIo {
            val channelKey = storage?.getChannelId(channel) ?: return@postToIo
            fetchMessages(channel, channelKey, null, null, listener, onLastUnreadMessage)
        }
    }

    /**
     * One paging step. With no lastMessage, the first page is requested with loadById(1, ...).
     * Otherwise the next page is requested from the ISO-formatted creation time of lastMessage,
     * with the accumulated list (a new empty list if null) carried to the callback in an
     * ObjectRef. The callbacks receive this client.
     */
    private fun fetchMessages(
        channel: ChatChannel,
        channelKey: String,
        lastMessage: ChatDbMessage?,
        messages: MutableList<ChatDbMessage>?,
        listener: MessageListener?,
        onLastUnreadMessage: OnLastUnreadMessageListener?
    ) {
        var fetchedMessages = messages
        val channelDao = PrivatorChatDatabase.getDatabase(ContextRetainer.context)?.getConversationDao()!!
        if (lastMessage == null) {
            channel.conversation.loadById(1, LastMessagesDownloadListener(channelDao, channelKey, this, listener, onLastUnreadMessage))
            return
        }
        if (fetchedMessages == null) {
            fetchedMessages = ArrayList()
        }
        channel.conversation.loadByKey(DateFormatter.formatIso(lastMessage.createdAt!!), LastMessagesCallback(this, channelKey, channelDao, kotlin.jvm.internal.Ref.ObjectRef<MutableList<ChatDbMessage>>().apply { element = fetchedMessages }, channel, listener))
    }

    /**
     * Creates the remote channel only when a session exists and is CONNECTED; otherwise it returns
     * without calling the callback. On success the channel is joined locally, then the pending
     * room is cleared and the callback gets the room key for id and alias. Errors reach the
     * callback on the lazy executor.
     */
    private fun createChatUserFor(alias: String, callback: EventListener?) {
        val client = chatSdkClient ?: return
        if (client.getState() != ClientState.CONNECTED) return

        configuration.logger?.verbose(4096, message = "$LOG_TAG | performing user create for user $alias ...")
        chatSdkClient!!.addChannel(ChannelAddRequest(alias), object : ResultCallback<ChatChannel> {
            override fun onSuccess(result: ChatChannel) {
                storage?.joinChannel(result) {
                    clearPendingRoom()
                    callback?.onEvent(storage!!.createRoomKey(listOf(id!!, alias)), UserProfile(alias))
                }
            }

            override fun onError(error: ChatError?) {
                configuration.logger?.error(
                    4096,
                    message = "$LOG_TAG | error during chat user creation for alias: $alias ${error?.description}"
                )
                IoDispatcher.postToLazyExecutor { callback?.onError(Throwable(error?.description)) }
            }
        })
    }

    /**
     * Shared teardown: releases storage, drops the pending room and queued unread requests,
     * disconnects and nulls the session, then runs onReleased, where callers set the final state.
     */
    private fun releaseClient(onReleased: (() -> Unit)?) {
        storage?.release()
        pendingRoom?.let {
            it.onOnChatReadyListener = null
            pendingRoom = null
        }
        pendingChannels.clear()
        chatSdkClient?.disconnect()
        chatSdkClient = null
        onReleased?.invoke()
    }

    /**
     * True only for a non-null key when the app is in the background or the key is not the open
     * chat held in pendingAlias. For example, in the foreground with pendingAlias equal to the key
     * it gives false; in the background it gives true.
     */
    private fun shouldNotify(channelKey: String?): Boolean {
        if (channelKey != null) {
            if (!ForegroundBackgroundOperationsDispatcher.isForeground() || pendingAlias != channelKey) return true
        }
        return false
    }

    /**
     * Always moves to ClosedState, but builds a session only when a token exists and no session is
     * present, so repeated calls do not stack sessions.
     */
    private fun connectClient() {
        updateState(ConnectionState.ClosedState)
        val token = jwt
        if (token != null && chatSdkClient == null) {
            val client = ChatSession(configuration)
            chatSdkClient = client
            configuration.logger?.verbose(4096, message = "$LOG_TAG | attach listener to client...")
            configuration.logger?.debug(4096, message = "$LOG_TAG | attach listener to client $client")
            client.addObserver(clientListener)
            chatSdkClient!!.connect(TokenHolder(token))
        }
    }

    /**
     * Detaches the ready listener before dropping the request, so the dropped request no longer
     * refers to it.
     */
    internal fun clearPendingRoom() {
        pendingRoom?.let {
            it.onOnChatReadyListener = null
            pendingRoom = null
        }
    }

    /**
     * Runs block on the IO dispatcher after delayFactor seconds and counts the attempt in
     * retryCount. Nothing runs if the state is ActiveState when the coroutine starts. For example,
     * a factor of 0 runs at once and a factor of 3 waits 3000 ms.
     */
    private fun retryWithDelayFactor(delayFactor: Int, block: () -> Unit): Job =
        scope.value.launch {
            if (state is ConnectionState.ActiveState) return@launch
            retryCount += 1
            withContext(Dispatchers.IO) {
                delay(TimeUnit.SECONDS.toMillis(delayFactor.toLong()))
                block()
            }
        }

    private fun updateState(newState: ConnectionState) {
        // Setting the same state again does nothing, so observers hear each state once. Identity,
        // as the ActiveState companion equals every ActiveState and would hide the reason after it.
        if (state === newState) return
        state = newState
        configuration.logger?.debug(4096, message = "$LOG_TAG | changing clientState to  $newState")
        observerManager.value.onStateChange(newState)

        // Reaching StoppedState replays a pending opening through subscribeTo with its stored
        // listener.
        if (state is ConnectionState.StoppedState) {
            pendingRoom?.let { subscribeTo(it.alias, it.onOnChatReadyListener) }
        }
    }

    /**
     * Reuses an existing channel repository. The message repository is reused with its userId
     * moved to id when id is set; otherwise it is created for id, which must then be non-null.
     */
    private fun initStorage() {
        val context = ContextRetainer.context
        storage = storage ?: ChannelRepository(
            PrivatorChatDatabase.getDatabase(context)?.getConversationDao()!!,
            PrivatorChatDatabase.getDatabase(ContextRetainer.context)?.getUserDao()!!,
            PrivatorChatDatabase.getDatabase(ContextRetainer.context)?.getAttachmentDao()!!,
            storageListener,
            configuration.logger
        )

        session = session?.also {
            it.userId = id ?: it.userId
        } ?: MessageRepository(
            id!!,
            PrivatorChatDatabase.getDatabase(ContextRetainer.context)?.getMessageDao()!!,
            configuration.logger
        )
    }

    /**
     * Same teardown as releaseClient plus cancelling the reconnect; it ends in reason, or in
     * DisconnectedState when reason is null.
     */
    private fun disconnectWith(reason: ConnectionState.ActiveState?) {
        reconnectJob?.cancel()
        reconnectJob = null
        storage?.release()
        pendingRoom?.let {
            it.onOnChatReadyListener = null
            pendingRoom = null
        }
        pendingChannels.clear()
        chatSdkClient?.disconnect()
        chatSdkClient = null
        updateState(reason ?: ConnectionState.ActiveState.DisconnectedState)
    }

    // Makes sure the channel for the alias exists locally and remotely before opening it
    private fun ensureChannel(alias: String, channelKey: String, callback: EventListener?) {
        // Three cases. A local row with a server id plus a loaded channel reports success at once.
        // With no local row, a new row keyed by channelKey is used to look up the latest timestamp
        // before the remote channel is created. A local row without a server id goes straight to
        // creation.
        val dbChannel = storage?.rooms?.get(channelKey)
        val channel = storage?.channelsByKey?.get(channelKey)

        if (dbChannel?.serverId != null && channel != null) {
            IoDispatcher.postToLazyExecutor {
                clearPendingRoom()
                callback?.onEvent(storage!!.createRoomKey(listOf(id!!, alias)), UserProfile(alias))
            }
            return
        }

        if (dbChannel == null) {
            val room = ChatDbChannel(channelKey, false, "")
            storage?.getLatestTimestamp(room) { createChatUserFor(alias, callback) }
            return
        }
        createChatUserFor(alias, callback)
    }

    /**
     * Clears the pending opening only if its room key matches, but always clears pendingAlias.
     * Only DELETE_ALL_MESSAGES does more: after the channel update, the messages of the local
     * channel with that key are deleted by its database id.
     */
    fun closeChat(roomStructureKey: String, persistence: PersistenceStrategy?) {
        if (pendingRoom != null) {
            val pendingKey = storage?.createRoomKey(listOf(id!!, pendingRoom!!.alias))
            if (pendingKey == roomStructureKey) {
                clearPendingRoom()
            }
        }
        pendingAlias = null
        if (persistence == null) return
        when (persistence) {
            PersistenceStrategy.DELETE_ALL_MESSAGES -> {
                storage?.updateChannel(chatSdkClient!!, id!!, roomStructureKey, persistence, Runnable {
                    val dbChannel = storage?.rooms!![roomStructureKey]
                    if (dbChannel != null) {
                        val channelId: Long = dbChannel.id!!
                        session?.deleteMessages(channelId)
                    }
                })
            }
            else -> Unit
        }
    }

    /**
     * Going offline cancels any retry. Coming back online with a session schedules an immediate
     * reconnect with retryCount reset. Without a session, only the controller is told.
     */
    fun onConnectivityChanged(isConnected: Boolean) {
        chatManager?.setConnected(isConnected)
        if (chatSdkClient == null) return
        if (!isConnected) {
            reconnectJob?.cancel()
            reconnectJob = null
            return
        }
        retryCount = 0
        reconnectJob = retryWithDelayFactor(0) { connectClient() }
    }

    /**
     * Ignored in ActiveState. Before StoppedState, the request is queued once per alias. In
     * StoppedState, the channel is ensured, its messages are synced to the listener, and any
     * queued request for the alias is removed.
     */
    fun fetchLastUnreadMessage(alias: String, onLastUnreadMessage: OnLastUnreadMessageListener) {
        IoDispatcher.postToIo {
            if (state is ConnectionState.ActiveState) return@postToIo
            if (state !is ConnectionState.StoppedState) {
                if (pendingChannels.find { it.alias == alias } == null) {
                    pendingChannels.add(RetrieveLastMessagesRequest(alias, onLastUnreadMessage))
                }
            } else {
                val channelKey = storage?.createRoomKey(listOf(id!!, alias))!!
                ensureChannel(alias, channelKey, null)
                val channel = storage?.channelsByKey?.get(channelKey) ?: return@postToIo
                syncMessages(channel, null, onLastUnreadMessage)
                val request = pendingChannels.find { it.alias == alias }
                if (request != null) pendingChannels.remove(request)
            }
        }
    }

    override fun addMessageListener(observer: MessageListener) {
        messageListeners.value.addReference(observer)
    }

    /**
     * Does nothing in ActiveState. Otherwise it passes through ClosingState, unregisters the
     * connectivity receiver, cancels retries, drops the session and ends in ActiveState.
     */
    override fun disconnect() {
        if (state is ConnectionState.ActiveState) return

        updateState(ConnectionState.ClosingState)
        if (ConnectionStatusChangeReceiver.getInstance() != null) {
            ConnectionStatusChangeReceiver.getInstance()!!.unregister()
            ConnectionStatusChangeReceiver.setInstance(null)
        }
        reconnectJob?.cancel()
        reconnectJob = null
        chatSdkClient?.disconnect()
        chatSdkClient = null
        releaseClient {
            updateState(ConnectionState.ActiveState)
        }
    }

    /**
     * Accepted only in StoppedState or ClosedState; otherwise it returns without calling either
     * callback. The token is stored even when no session exists, and in that case onError is
     * called at once.
     */
    override fun authenticate(jwtToken: String, onSuccess: () -> Unit, onError: (Throwable) -> Unit) {
        if (state !is ConnectionState.StoppedState &&
            state !is ConnectionState.ClosedState
        ) {
            return
        }

        jwt = jwtToken

        configuration.logger?.log(tag = LOG_TAG, message = "Updating jwt token ...")
        chatSdkClient?.let {
            it.login(
                TokenHolder(jwtToken),
                object : ResultCallback<LoggedUser> {
                    override fun onSuccess(result: LoggedUser) {
                        onSuccess.invoke()
                    }

                    override fun onError(error: ChatError?) {
                        onError.invoke(Throwable(error.toString()))
                    }
                }
            )
            Unit
        } ?: onError.invoke(Throwable("Unable to update jwt token. Chat client is null!"))
    }

    /**
     * Runs on the lazy executor and is ignored once StoppedState is reached. A different stored
     * user id wipes the caches first, and an empty stored id counts as absent. If storage has not
     * opened yet, connectionObserver connects on IdleState; otherwise a connection starts only
     * from IdleState or ActiveState.
     */
    override fun connect(userId: String, accessToken: String) {
        IoDispatcher.postToLazyExecutor {
            if (state is ConnectionState.StoppedState) return@postToLazyExecutor
            val storedUserId = GlobalPrefs.getString(USER_ID_KEY, "")
            if (storedUserId.ifEmpty { null } != userId) clearUserCache()
            id = userId
            initStorage()
            jwt = accessToken
            retryCount = 0
            // Lifecycle observers must be added on the main thread, hence the post.
            Handler(Looper.getMainLooper()).post { ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver.value) }
            with(ConnectionStatusChangeReceiver) { ConnectionStatusChangeReceiver().apply { setConnectionListener(this@ChatClient); setLogger(configuration.logger) } }
            ConnectionStatusChangeReceiver.getInstance()!!.register()
            if (!active) {
                addListener(connectionObserver)
            } else if (state is ConnectionState.IdleState || state is ConnectionState.ActiveState) {
                connectClient()
            }
        }
    }

    override fun removeListener(chatClientObserver: ConnectionListener) {
        observerManager.value.removeReference(chatClientObserver)
    }

    override fun removeMessageListener(observer: MessageListener) {
        messageListeners.value.removeReference(observer)
    }

    /**
     * In ActiveState the observer gets a disconnected message instead of a parse. Otherwise the
     * payload goes through parseNotification to HandleIncomingMessageAction.
     */
    override fun handleNotification(data: String, onNotificationObserver: ChannelListener) {
        IoDispatcher.postToIo {
            if (state is ConnectionState.ActiveState) {
                IoDispatcher.postToLazyExecutor { onNotificationObserver.onChannel("Chat client is disconnected!") }
            } else {
                parseNotification(data, HandleIncomingMessageAction(this, onNotificationObserver))
            }
        }
    }

    /**
     * Skips an observer that is already held, comparing it with each stored reference's target, so
     * notifications are not doubled.
     */
    override fun addListener(chatClientObserver: ConnectionListener) {
        val isRegistered = observerManager.value.getReferences().any { it.get() == chatClientObserver }
        if (isRegistered) return
        observerManager.value.addReference(chatClientObserver)
    }

    /**
     * Does nothing until storage has opened. It builds the room key from id and alias, ensures the
     * channel, then queues ConnectedAction on the lazy executor.
     */
    override fun subscribeTo(alias: String, callback: EventListener?) {
        IoDispatcher.postToIo {
            if (!active) return@postToIo

            val channelKey = storage?.createRoomKey(listOf(id!!, alias))!!

            ensureChannel(alias, channelKey, callback)

            // pendingAlias holds the channel key, not the alias. shouldNotify and closeChat
            // compare against this key. Before the client connects, the opening is queued.
            IoDispatcher.postToLazyExecutor(ConnectedAction(this, channelKey, alias, callback))
        }
    }

    /**
     * Blocks the caller while everything is wiped: the IO executor is cancelled, session channels
     * are disposed, storage is cleared and disconnect runs, then the prefs and all database tables
     * are cleared.
     */
    override fun clearUserCache() {
        runBlocking(CoroutineScope(Dispatchers.IO).coroutineContext) {
            IoDispatcher.getIoExecutor().cancel(null)
            chatSdkClient?.let { client ->
                for (channel in client.getChannelStorage().messages) {
                    (channel as? InternalChannel)?.dispose()
                }
            }
            storage?.clearAll()
            disconnect()
            GlobalPrefs.clearAll()
            PrivatorChatDatabase.getDatabase(ContextRetainer.context)?.clearAllTables()
        }
    }

    override fun toString(): String {
        return super.toString()
    }

    companion object {
        /**
         * Exposes fetchMessages, without an unread listener, to code outside the class that holds
         * a client, so paging can continue from there.
         */
        fun syncMessages(client: ChatClient, channel: ChatChannel, chatId: String, lastMessage: ChatDbMessage?, messages: MutableList<ChatDbMessage>?, listener: MessageListener?) =
            client.fetchMessages(channel, chatId, lastMessage, messages, listener, null)

        fun shouldNotify(client: ChatClient, channelKey: String?) = client.shouldNotify(channelKey)

        /**
         * The notification event versions parseNotification accepts; any other version is logged
         * and dropped.
         */
        private val supportedVersions = listOf("1.0", "2.0")
        /**
         * The prefs key under which the CONNECTED handler stores the user id for connect to
         * compare against.
         */
        private const val USER_ID_KEY = "userId"
        private const val LOG_TAG = "ACME CHAT CLIENT"
        /**
         * The prefs name passed to GlobalPrefs.init when the client is constructed.
         */
        internal const val KEY_PREFS = "privator_chat_module_prefs"
    }
}
