/*
 * Keeps a local list of one-to-one conversations in step with a chat service and reports
 * connection state, errors and service events to observers. Listeners are registered with the
 * service only on the first addObserver call, so an observer must be added before connect for the
 * connection to progress. connect sets CONNECTING and asks for the user profile. The
 * auth-succeeded event then reaches loggedUserListener, which stores the user and loads every
 * channel page through PagedChannelLoader, replaces the list and sets CONNECTED. A failed load is
 * retried with a growing delay while the state stays CONNECTING. All list changes synchronize on
 * the members list itself.
 */
package chat.client2

import app.callback.CallEventHandler
import app.callback.ConfigHandler
import app.callback.ErrorHandler
import app.callback.MessageHandler
import app.callback.OnTokenExpiredObserver
import app.callback.SessionHandler
import app.callback.StateHandler
import app.callback.TextHandler
import app.callback.ViewHandler
import app.chat.ConversationMembers
import app.chat.InternalChannel
import app.chat.request2.ChannelAddRequest
import app.chat.request2.DeleteChannelRequest
import app.chat.request2.GetChannelsPaginatedRequest
import app.chat.model.ChatChannel
import app.chat.model.LoggedUser
import app.chat.toConversation
import app.io.thread.IoDispatcher
import app.messaging.Message
import app.messaging.MessageHolder
import app.support.ExecutorProvider
import app.token.ChatToken
import app.util.DateFormatter
import chat.client2.ConnectionState.CONNECTED
import chat.client2.ConnectionState.CONNECTING
import chat.client2.ConnectionState.FAILED
import chat.client2.ConnectionState.UNINITIALIZED
import socket.auth.TokenExpiredException
import errors.UserDisabledException
import chat.response.ErrorReason
import chat.response.GetChannelsPaginatedResponse
import chat.response.TokenAboutToExpireEvent
import chat.response.UserPresenceEvent
import chat.service.ChatServiceApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import observer.ObserverCollection
import java.lang.reflect.Proxy
import chat.client2.ResultCallback as ChatResultCallback
import java.util.Date

internal open class ChatClient2(val clientAPI: ChatServiceApi) : ChatClient {
    private var scope: CoroutineScope? = null
    private var state: ConnectionState = UNINITIALIZED
    /**
     * Must be declared before channelRepository: that initializer calls getChannelStorage(), which
     * would return null during construction if this field came later.
     */
    private var channelStorage: MessageHolder = ChannelStorage()
    /**
     * The cast succeeds because ChannelStorage implements both MessageHolder and
     * ConversationMembers. This list is also the lock object for every synchronized block below.
     */
    protected val channelRepository = getChannelStorage() as ConversationMembers
    private val observers: ChatObserver
    /**
     * Raised by one each time a retry coroutine runs; the retry delay is this value times 3
     * seconds.
     */
    private var retryCount = 1
    private var loggedUser: LoggedUser? = null
    /**
     * Keeps the service listeners from being registered more than once when several observers are
     * added.
     */
    private var listenersRegistered = false;

    init {
        val dispatcher = ExecutorProvider.defaultDispatcher
        // Every call on observers, including add and clear, goes through an ObserverCollection
        // invocation handler that is built with the default dispatcher.
        observers = Proxy.newProxyInstance(
            ChatObserver::class.java.classLoader,
            arrayOf(ChatObserver::class.java),
            ObserverCollection<ChatObserver>(dispatcher)
        ) as ChatObserver
    }

    /**
     * Adapts the service callback to the client callback and wraps any Throwable in a ChatError.
     */
    internal class UserLoginCallback(
        private val callback: ChatResultCallback<LoggedUser>
    ) : chat.service.ResultCallback<LoggedUser> {

        override fun onSuccess(result: LoggedUser) {
            callback.onSuccess(result)
        }

        override fun onError(error: Throwable) {
            callback.onError(ChatError(error))
        }
    }

    internal class EmptyTokenCallback : chat.service.ResultCallback<LoggedUser> {
        override fun onSuccess(result: LoggedUser) {
        }

        override fun onError(error: Throwable) {
        }
    }

    /**
     * members returns the backing list itself rather than a copy, so callers change the stored
     * channels directly.
     */
    internal class ChannelStorage : MessageHolder,
        ConversationMembers {
        private val channels = mutableListOf<Message>()

        override val members: MutableList<Message>
            get() = channels
    }

    internal class LoggedUserListener(private val client: ChatClient2) : ConfigHandler {

        /**
         * A null user returns at once, with nothing stored or loaded. The listener passes itself
         * and the user to the load callback, so a failed load can run onConfig again.
         */
        override fun onConfig(loggedUser: LoggedUser?) {
            client.setLoggedUser(loggedUser ?: return)
            client.loadChannels(ChannelsLoadCallback(client, this, loggedUser))
        }

        internal class ChannelsLoadCallback(
            private val client: ChatClient2,
            private val listener: LoggedUserListener, private val loggedUser: LoggedUser
        ) :
            ChatResultCallback<List<ChatChannel>> {
            override fun onSuccess(result: List<ChatChannel>) {
                // Replaces the whole list under the lock. Old InternalChannel entries are disposed
                // before clearing. Of the loaded channels, one with three participants or with a
                // deletedAt value is dropped.
                synchronized(client.channelRepository.members) {
                    for (p in client.channelRepository.members) {
                        if (p is InternalChannel) p.dispose()
                    }

                    client.channelRepository.members.clear()
                    // only one-to-one channels that have not been deleted are kept
                    client.channelRepository.members.addAll(result
                        .filter { (it.participants.size == 2 && it.deletedAt == null) }
                        .map {
                            it.toConversation(client.clientAPI, client.clientAPI)
                        })
                }

                // Runs outside the lock, so observers learn of CONNECTED only after the new list
                // is in place.
                client.setState(CONNECTED)
            }

            override fun onError(error: ChatError?) {
                // The retry reruns onConfig, which reloads every page from the first one.
                client.launchRetry(client.retryCount) { listener.onConfig(loggedUser) }
            }
        }
    }

    /**
     * Collects pages into one shared list. While the response has an anchor, it requests the next
     * page with itself as the callback. A null anchor delivers the whole list. Only the first
     * request uses the default GetChannelsPaginatedRequest; later requests ask for 100 channels
     * per page.
     */
    internal class PagedChannelLoader(
        private val channels: MutableList<ChatChannel>,
        private val callback: ChatResultCallback<List<ChatChannel>>,
        private val client: ChatClient2
    ) : chat.service.ResultCallback<GetChannelsPaginatedResponse> {
        private var pageSize = 100
        override fun onSuccess(result: GetChannelsPaginatedResponse) {
            channels.addAll(result.channels)
            if (result.anchor == null) {
                callback.onSuccess(channels)
            } else {
                client.clientAPI.fetchChannelDetails(
                    GetChannelsPaginatedRequest(pageSize, result.anchor),
                    this
                )
            }
        }

        override fun onError(error: Throwable) {
            // A failure on any page ends the load, and the pages already collected are not
            // delivered.
            callback.onError(ChatError(error))
        }
    }

    private val loggedUserListener = LoggedUserListener(this)

    private fun launchRetry(attempt: Int, block: () -> Unit): Job {
        // Covers both a missing scope and one cancelled by disconnect, so retries can still be
        // launched after a reconnect.
        if (this.scope?.isActive != true) scope = CoroutineScope(Dispatchers.Default)
        return scope!!.launch {
            // The state is checked when the coroutine starts, before the delay. Example: attempt 1
            // waits 3000 ms, attempt 10 waits 30000 ms, and attempt 11 gives 33000 ms, which is
            // capped at 30000 ms.
            if (state != CONNECTING) return@launch
            retryCount++
            withContext(Dispatchers.Default) {
                // waits 3 seconds per attempt, at most 30 seconds
                delay((attempt * 3000).coerceAtMost(30000).toLong())
                block.invoke()
            }
        }
    }

    private val callEventHandler = object : CallEventHandler {
        // The state becomes FAILED before the error is reported. Code "002" maps to
        // TokenExpiredException, "001" to UserDisabledException, and any other code to a plain
        // Throwable carrying the server message.
        override fun onEvent(errorReason: ErrorReason) {
            setState(FAILED)
            when (errorReason.code) {
                "002" -> {
                    observers.onError(TokenExpiredException())
                }

                "001" -> {
                    observers.onError(UserDisabledException())
                }

                else -> {
                    observers.onError(Throwable(errorReason.message))
                }
            }
        }
    }

    private val stateHandler = object : StateHandler {
        // The channel is converted before the lock is taken. A channel whose id already matches a
        // stored title is ignored, with no notification. Unlike the initial load, this path does
        // not filter by participant count.
        override fun onState(channel: ChatChannel) {
            val newChannel = channel.toConversation(clientAPI, clientAPI)
            synchronized(channelRepository.members) {
                val exist = channelRepository.members.find { it.title == channel.channelId }
                if (exist != null) return

                channelRepository.members.add(newChannel)
            }

            observers.onChannelAdded(newChannel)
        }
    }

    private val messageHandler = object : MessageHandler {
        // Finds and removes the channel under the lock, then notifies observers outside it, and
        // only when a channel was found.
        override fun onMessage(channelId: String) {
            val channel = synchronized(channelRepository.members) {
                channelRepository.members.find { it.title == channelId }
                    ?.also { channelRepository.members.remove(it) }
            }
            if (channel != null) {
                observers.onChannelRemoved(channel)
            }
        }
    }

    private val viewHandler = object : ViewHandler {
        override fun onView(message: app.chat.model.Message) {
           observers.onMessage(message)
        }
    }

    private val expiryListener = object : SessionHandler {
        override fun onSession(tokenAboutToExpire: TokenAboutToExpireEvent) {
            // When the expiry text parses to null, the current time is used, so observers see an
            // expiry of now.
            val expiresAt = DateFormatter.parseIso(tokenAboutToExpire.expiresAt) ?: Date()
            observers.onTokenAboutToExpire(expiresAt)
        }
    }

    private val tokenExpiredObserver = object : OnTokenExpiredObserver {
        override fun onTokenExpired() {
            observers.onTokenExpired()
        }
    }

    private val presenceListener = object : ErrorHandler {
        // Observers get the event first. Then each stored channel whose status members include the
        // user id notifies its own listeners. A null event is ignored.
        override fun onError(userPresenceEvent: UserPresenceEvent?) {
            userPresenceEvent ?: return
            observers.onPresence(userPresenceEvent)

            val channels = channelRepository.members.filter {
                val userIds = it.status.members.map { member -> member.userId }
                userIds.contains(userPresenceEvent.userId)
            }

            channels.forEach {
                it.listeners.forEachObserver {
                    it.onEvent(userPresenceEvent)
                }
            }
        }
    }

    private val disconnectionListener = object : TextHandler {
        // Observers receive the error before the FAILED state change.
        override fun onText(reason: String) {
            observers.onChatError(
                ChatError(
                    Throwable("Forced disconnection: $reason")
                )
            )
            setState(FAILED)
        }
    }

    /**
     * Observers are notified on every call, even when the state does not change.
     */
    protected fun setState(state: ConnectionState) {
        this.state = state
        observers.onStateChanged(state)
    }

    protected fun setLoggedUser(user: LoggedUser) {
        loggedUser = user
    }

    override fun addObserver(observer: OnChannelAddedObserver) {
        observers.add(observer)

        // Only the first call registers the nine service listeners; later calls just add the
        // observer.
        if (!listenersRegistered) {
            clientAPI.registerAuthSucceededListener(loggedUserListener)
            clientAPI.registerAuthFailedListener(callEventHandler)
            clientAPI.registerChannelAddedListener(stateHandler)
            clientAPI.registerChannelRemovedListener(messageHandler)
            clientAPI.registerMessageAddedListener(viewHandler)
            clientAPI.registerTokenAboutToExpireListener(expiryListener)
            clientAPI.registerTokenExpiredListener(tokenExpiredObserver)
            clientAPI.registerUserPresenceListener(presenceListener)
            clientAPI.registerForceDisconnectionListener(disconnectionListener)
            listenersRegistered = true
        }
    }

    /**
     * Initialize the chat with a previously created token.
     */
    override fun connect(chatToken: ChatToken) {
        // Does nothing while connecting or connected; it starts only from UNINITIALIZED or FAILED.
        // A login error sets FAILED (auth errors are reported by callEventHandler); on success,
        // progress continues through loggedUserListener.onConfig.
        if (state == CONNECTING || state == CONNECTED) return
        setState(CONNECTING)
        clientAPI.fetchUserProfile(
            chatToken,
            object : chat.service.ResultCallback<LoggedUser> {
                override fun onSuccess(result: LoggedUser) {
                }

                override fun onError(error: Throwable) {
                    setState(FAILED)
                }
            }
        )
    }

    override fun addChannel(
        addChannelRequest: ChannelAddRequest,
        callback: ChatResultCallback<Message>
    ) {
        clientAPI.loginUser(
            addChannelRequest,
            object : chat.service.ResultCallback<ChatChannel> {
                override fun onSuccess(result: ChatChannel) {
                    // The work is posted to the IO dispatcher. Inside the lock, the channel is
                    // inserted only if no stored title matches its id. It is then looked up again,
                    // so the callback receives the stored instance, which is the existing one when
                    // the channel was already present.
                    IoDispatcher.postToIo {
                        val findChannelMember = {
                            channelRepository.members.firstOrNull { it.title == result.channelId }
                        }
                        val stored = synchronized(channelRepository.members) {
                            if (findChannelMember() == null)
                                channelRepository.members.add(
                                    result.toConversation(clientAPI, clientAPI)
                                )

                            findChannelMember()
                        }
                        // The callback runs outside the lock, and only when the lookup finds a
                        // channel.
                        stored?.let { callback.onSuccess(it) }
                    }
                }

                override fun onError(error: Throwable) {
                    callback.onError(ChatError(error))
                }
            })
    }

    override fun deleteChannel(
        deleteChannelRequest: DeleteChannelRequest,
        callback: ChatResultCallback<String>
    ) {
        clientAPI.deleteChannel(
            deleteChannelRequest,
            object : chat.service.ResultCallback<String> {
                override fun onSuccess(result: String) {
                    // The local copy is removed only after the service reports success. It is
                    // disposed outside the lock. The callback gets the service result even when no
                    // local channel matched.
                    val removed = synchronized(channelRepository.members) {
                        channelRepository.members.find { it.title == deleteChannelRequest.channelId }
                            ?.also { channelRepository.members.remove(it) }
                    }
                    if (removed is InternalChannel) removed.dispose()
                    callback.onSuccess(result)
                }

                override fun onError(error: Throwable) {
                    callback.onError(ChatError(error))
                }
            })
    }

    /**
     * Terminates the current plugin instance.
     */
    override fun disconnect() {
        // Cancelling the scope stops pending retry coroutines; launchRetry creates a new scope
        // later if needed.
        scope?.coroutineContext?.cancel()
        synchronized(channelRepository.members) {
            for (p in channelRepository.members) {
                if (p is InternalChannel) p.dispose()
            }
            channelRepository.members.clear()
        }
        // The service listeners stay registered and listenersRegistered stays true. Only the
        // observers are cleared.
        observers.clear()
        // UNINITIALIZED lets connect run again.
        setState(UNINITIALIZED)
    }

    override fun loadChannels(callback: ChatResultCallback<List<ChatChannel>>) {
        // A fresh list for each call keeps concurrent loads from mixing their pages.
        val channels = mutableListOf<ChatChannel>()
        clientAPI.fetchChannelDetails(
            GetChannelsPaginatedRequest(),
            PagedChannelLoader(channels, callback, this)
        )
    }

    override fun getChannelStorage() = channelStorage

    /**
     * @param chatToken the token of the user to fetch
     */
    override fun login(chatToken: ChatToken, callback: ChatResultCallback<LoggedUser>) {
        // Only wraps the callback. The logged user stored by this client is set only through
        // onConfig.
        clientAPI.fetchUser(
            chatToken,
            UserLoginCallback(callback)
        )
    }

    override fun getObservers() = observers

    override fun getLoggedUser() = loggedUser

    fun getState(): ConnectionState = state
}
