/*
 * Wraps one chat channel, identified by its sid, and turns the shared chat service's global events
 * into per-channel notifications for registered MessageListeners. The first addListener registers
 * seven service handlers and sends a channel subscription. Each handler drops events whose channel
 * id differs from sid and forwards the rest through the observer proxy. Removing the last listener
 * unregisters the handlers and unsubscribes. Typing events run through per-user coroutine channels
 * that report typing and its timeout on the main scope, while reload pushes outgoing typing
 * signals through a throttled channel. Once dispose runs, the listener, reload and subscription
 * methods do nothing.
 */
package app.chat

import android.os.Looper
import app.chat.model.ChatChannel
import app.chat.model.Message as ChatMessage
import app.chat.model.UserConsumptionIndex
import app.chat.request2.GetChannelDetailsRequest
import app.chat.request2.SendTypingRequest
import app.chat.request2.SocketSubscriptionEntity
import app.chat.request2.SocketSubscriptionRequest
import app.chat.request2.SocketSubscriptionType
import app.flow.sampleWithTimeout
import app.flow.throttle
import app.member.MemberProvider
import app.messaging.Message
import app.messaging.MessageListener
import app.support.DelayedRunner
import callbacks.DataSource
import app.callback.ActionHandler as ChannelUpdatedListener
import app.callback.ViewHandler as ItemAddedListener
import app.callback.OptionHandler as ItemRemovedListener
import app.callback.ToggleHandler as ItemUpdatedListener
import app.callback.ResultHandler as ResultListener
import app.callback.StatusHandler as StatusListener
import app.callback.CloseHandler as UserTypingListener
import chat.response.EmptyResponse
import chat.response.UserJoinedEvent
import chat.response.UserLeftEvent
import chat.response.UserPresenceEvent
import chat.response.UserTypingEvent
import chat.service.ChatServiceListeners
import chat.service.ResultCallback
import java.lang.reflect.Proxy
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import observer.ObserverApi
import observer.ObserverCollection

/**
 * Exposes the channel's data through the Message interface's property names and manages listener
 * registration against channelAPI; the primary constructor is private, so instances come from the
 * secondary one.
 */
internal class InternalChannel private constructor(
    private val sid: String,
    val companyId: String,
    private val titleValue: String?,
    private val subject: String?,
    private val description: String?,
    private val dateCreated: Date,
    private val updatedAt: Date?,
    private val lastActivityAt: Date?,
    private val messages: DataSource,
    private val members: MemberProvider,
    private var userConsumptionIndexes: List<UserConsumptionIndex>,
    private val channelAPI: ChatServiceListeners,
    private val mainHandler: DelayedRunner,
    private val executor: ExecutorService?
) : Message {
    /**
     * Set only by dispose and never cleared; once true, addListener, removeListener, reload,
     * fetchMembersOnSubscribe and unsubscribeChannel return at once.
     */
    private var disposed = false
    /**
     * True between registerListeners and unregisterListeners; addListener checks it so handlers
     * are registered and SUB is sent only once per subscribed period.
     */
    private var subscribed = false
    /**
     * Main-dispatcher scope used only to deliver typing notifications, so lastEvent and listener
     * calls there run on the main thread.
     */
    private val scope = MainScope()
    /**
     * Background scope for channel sends and collectors; the SupervisorJob keeps one failed child
     * from cancelling the others.
     */
    private val coroutineScope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Listener collection whose calls are dispatched through a proxy on the main handler or the executor
    private val observers =
        if (executor == null) {
            Proxy.newProxyInstance(
                ObserverApi::class.java.classLoader,
                arrayOf<Class<*>>(ObserverApi::class.java),
                ObserverCollection<MessageListener>(
                    mainHandler
                )
            ) as ObserverApi<MessageListener>
        } else {
            // The public constructor always passes a single-thread executor, so instances built
            // through it take this branch.
            Proxy.newProxyInstance(
                ObserverApi::class.java.classLoader,
                arrayOf<Class<*>>(ObserverApi::class.java),
                ObserverCollection<MessageListener>(
                    mainHandler,
                    executor
                )
            ) as ObserverApi<MessageListener>
        }
    /**
     * One typing channel per user id, created on that user's first typing event, reused afterwards
     * and closed in dispose.
     */
    private val typingChannels = ConcurrentHashMap<String, Channel<UserTypingEvent>>()

    /**
     * reload sends Unit here; the unlimited buffer means sends never suspend. Signals pass through
     * throttle, whose block sends a SendTypingRequest for sid; its success and error callbacks are
     * ignored.
     */
    private val typingFlowChannel = Channel<Unit>(Channel.UNLIMITED).also {
        coroutineScope.launch {
            it.throttle {
                channelAPI.fetchMessages(SendTypingRequest(sid),
                    object : ResultCallback<EmptyResponse> {
                        override fun onSuccess(result: EmptyResponse) {
                        }

                        override fun onError(error: Throwable) {
                        }
                    })
            }
        }
    }

    /**
     * Besides reporting the removal, it also calls onSubjectChanged with the removed message's
     * senderId.
     */
    private val messageRemovedHandler = object : ItemRemovedListener {
        override fun onOption(message: ChatMessage) {
            if (message.channelId != title) {
                return
            }
            observers.forEachObserver {
                it.onItemRemoved(message)
                it.onSubjectChanged(this@InternalChannel, message.senderId)
            }
        }
    }

    private val messageUpdatedHandler = object : ItemUpdatedListener {
        override fun onToggle(message: ChatMessage) {
            if (message.channelId != title) {
                return
            }
            observers.forEachObserver {
                it.onItemUpdated(message)
            }
        }
    }

    private val messageAddedHandler = object : ItemAddedListener {
        override fun onView(message: ChatMessage) {
            if (message.channelId != title) {
                return
            }
            observers.forEachObserver {
                it.onItemAdded(message)
            }
        }
    }

    private val userJoinedHandler = object : ResultListener {
        override fun onResult(userJoinedEvent: UserJoinedEvent) {
            if (userJoinedEvent.channel.channelId != title) {
                return
            }
            observers.forEachObserver {
                it.onWarning(userJoinedEvent.userId)
            }
        }
    }

    /**
     * Applies a last-read update for this channel to member objects, to the stored index list, and
     * then to listeners.
     */
    private val channelUpdatedHandler = object : ChannelUpdatedListener {
        override fun onAction(channel: ChatChannel) {
            if (channel.channelId != title) {
                return
            }

            // For each member, the first lastReadUserMessage entry with the same userId sets that
            // member's index, but only when the entry has a message. A member with no entry, or
            // with an entry whose message is null, keeps its old index.
            members.members.forEach { member ->
                channel.lastReadUserMessage.firstOrNull { u ->
                    u.userId == member.userId
                }?.let {
                    it.message?.also { m ->
                        member.setConsumptionIndex(UserConsumptionIndex(member.userId, m))
                    }
                }
            }

            // Replaces the whole stored list, including entries for users who are not in members.
            setUserConsumptionIndexes(channel.lastReadUserMessage)

            observers.forEachObserver {
                it.onMessageRead(this@InternalChannel)
            }
        }
    }

    private val userLeftHandler = object : StatusListener {
        override fun onStatus(userLeftEvent: UserLeftEvent) {
            if (userLeftEvent.channel.channelId != title) {
                return
            }
            observers.forEachObserver {
                it.onTitleChanged(userLeftEvent.userId)
            }
        }
    }

    private val userTypingHandler = object : UserTypingListener {
        override fun onClose(userTypingEvent: UserTypingEvent) {
            if (userTypingEvent.channelId != title) {
                return
            }
            // Reuses an existing channel so that user's running sampling coroutine keeps receiving
            // events; a new one is made only the first time.
            typingChannels
                .put(
                    userTypingEvent.userId,
                    typingChannels[userTypingEvent.userId] ?: createUserTypingFlowChannel()
                )

            coroutineScope.launch {
                // The non-null assertion relies on the put above; the send runs in a coroutine
                // because Channel.send suspends.
                typingChannels[userTypingEvent.userId]!!.send(userTypingEvent)
            }
        }
    }

    /**
     * Delivers observer calls through a DelayedRunner on the main looper plus a new single-thread
     * executor.
     */
    constructor(
        sid: String,
        companyId: String,
        title: String?,
        subject: String?,
        description: String?,
        dateCreated: Date,
        updatedAt: Date?,
        lastActivityAt: Date?,
        messages: DataSource,
        members: MemberProvider,
        userConsumptionIndexes: List<UserConsumptionIndex>,
        channelAPI: ChatServiceListeners,
    ) : this(
        sid, companyId, title, subject, description, dateCreated, updatedAt,
        lastActivityAt, messages, members, userConsumptionIndexes, channelAPI, DelayedRunner(
            Looper.getMainLooper()
        ), Executors.newSingleThreadExecutor()
    )


    override val conversation: DataSource
        get() = messages
    /**
     * Returns the constructor's title argument, while the title property below returns sid.
     */
    override val id: String?
        get() = titleValue
    override val timestamp: Date?
        get() = lastActivityAt

    override val attachments: List<UserConsumptionIndex>
        get() = userConsumptionIndexes

    override val text: String?
        get() = subject

    /**
     * The details request runs on every call, not only the first. On success it stores the read
     * positions and notifies only the listener just added; errors are ignored.
     */
    override fun addListener(listener: MessageListener) {
        if (disposed)
            return

        super.addListener(listener)

        // Registration and SUB run once per subscribed period; later listeners share the handlers
        // already registered.
        if (!subscribed) {
            registerListeners()
            fetchMembersOnSubscribe()
        }

        channelAPI.createChannel(GetChannelDetailsRequest(sid, companyId), object : ResultCallback<ChatChannel> {
            override fun onSuccess(result: ChatChannel) {
                setUserConsumptionIndexes(result.lastReadUserMessage)
                listener.onMessageRead(this@InternalChannel)
            }
            override fun onError(error: Throwable) {

            }
        })
    }

    override val title: String
        get() = sid

    override val listeners: ObserverApi<MessageListener>
        get() = observers

    override val status: MemberProvider
        get() = members

    /**
     * Queues one outgoing typing signal; after dispose the channel is closed, so the disposed
     * check skips the send.
     */
    override fun reload() {
        if (disposed)
            return
        coroutineScope.launch {
            typingFlowChannel.send(Unit)
        }
    }

    override fun removeListener(listener: MessageListener) {
        if (disposed)
            return

        super.removeListener(listener)

        // When no listener remains, the handlers are unregistered and subscribed is cleared, so
        // the next addListener registers them again, and the channel is unsubscribed.
        observers.count {
            if (it == 0) {
                unregisterListeners()
                unsubscribeChannel()
            }
        }
    }

    /**
     * Gives the listeners the read positions the channel holds.
     */
    override fun markRead() {
        // Also called by dispose, so listeners get a final read-position callback before the
        // handlers are removed.
        observers.forEachObserver { it.onMessageRead(this) }
    }

    /**
     * Sets disposed first so later calls become no-ops, then closes the outgoing and per-user
     * typing channels. No UNSUB is sent here, since unsubscribeChannel returns early once disposed
     * is true.
     */
    fun dispose() {
        disposed = true
        typingFlowChannel.close()
        typingChannels.values.forEach {
            it.close()
        }
        markRead()
        unregisterListeners()
    }

    /**
     * Swaps the list reference; attachments returns whatever list was set last.
     */
    fun setUserConsumptionIndexes(indexes: List<UserConsumptionIndex>) {
        this.userConsumptionIndexes = indexes
    }

    /**
     * Mirrors registerListeners handler for handler; clearing subscribed lets a later addListener
     * register again.
     */
    private fun unregisterListeners() {
        channelAPI.unregisterMessageRemovedListener(messageRemovedHandler)
        channelAPI.unregisterMessageUpdatedListener(messageUpdatedHandler)
        channelAPI.unregisterMessageAddedListener(messageAddedHandler)
        channelAPI.unregisterUserJoinedListener(userJoinedHandler)
        channelAPI.unregisterUserLeftListener(userLeftHandler)
        channelAPI.unregisterLastMessageReadListener(channelUpdatedHandler)
        channelAPI.unregisterUserTypingListener(userTypingHandler)
        subscribed = false
    }

    private fun registerListeners() {
        channelAPI.registerMessageRemovedListener(messageRemovedHandler)
        channelAPI.registerMessageUpdatedListener(messageUpdatedHandler)
        channelAPI.registerMessageAddedListener(messageAddedHandler)
        channelAPI.registerUserJoinedListener(userJoinedHandler)
        channelAPI.registerUserLeftListener(userLeftHandler)
        channelAPI.registerLastMessageReadListener(channelUpdatedHandler)
        channelAPI.registerUserTypingListener(userTypingHandler)
        subscribed = true
    }

    /**
     * Sends a SUB request for this channel through fetchUsers and forwards each returned presence
     * event, in list order, to every observer through onEvent. Errors are ignored.
     */
    private fun fetchMembersOnSubscribe() {
        if (disposed)
            return

        channelAPI.fetchUsers(
            SocketSubscriptionRequest(
                SocketSubscriptionType.SUB,
                SocketSubscriptionEntity.CHANNEL,
                listOf(sid)
            ),
            object : ResultCallback<List<UserPresenceEvent>> {
                override fun onSuccess(result: List<UserPresenceEvent>) {
                    result.forEach { p ->
                        observers.forEachObserver {
                            it.onEvent(p)
                        }
                    }
                }

                override fun onError(error: Throwable) {
                }
            }
        )
    }

    /**
     * Sends the matching UNSUB request for this channel; both the result and any error are
     * ignored.
     */
    private fun unsubscribeChannel() {
        if (disposed)
            return

        channelAPI.fetchUsers(
            SocketSubscriptionRequest(
                SocketSubscriptionType.UNSUB,
                SocketSubscriptionEntity.CHANNEL,
                listOf(sid)
            ),
            object : ResultCallback<List<UserPresenceEvent>> {
                override fun onSuccess(result: List<UserPresenceEvent>) {

                }

                override fun onError(error: Throwable) {

                }
            }
        )
    }

    // Notifies listeners on each typing event, and again once the sampled event times out unchanged
    private fun createUserTypingFlowChannel(): Channel<UserTypingEvent> =
        Channel<UserTypingEvent>(Channel.UNLIMITED).also { c ->
            var lastEvent: UserTypingEvent? = null
            coroutineScope.launch {
                // Example: event A is sampled, so lastEvent becomes A and onTextChanged fires. If
                // A's timeout arrives while lastEvent is still A, onSubjectChanged fires. If B was
                // sampled first, lastEvent is B and A's timeout does nothing.
                c.sampleWithTimeout(
                    callback = {
                        scope.launch {
                            lastEvent = it
                            // return@forEachObserver skips the call for a listener when the typing
                            // user is not among members, so typing from unknown users reaches no
                            // listener.
                            observers.forEachObserver { listener ->
                                listener.onTextChanged(
                                    this@InternalChannel,
                                    members.members.firstOrNull { m ->
                                        m.userId == lastEvent!!.userId
                                    }?.userId ?: return@forEachObserver
                                )
                            }
                        }
                    },
                    timeoutProcess = {
                        scope.launch {
                            // Compares with equals, so a timeout only counts when no different
                            // event has been sampled since.
                            if (lastEvent == it) {
                                observers.forEachObserver { listener ->
                                    listener.onSubjectChanged(
                                        this@InternalChannel,
                                        members.members.firstOrNull { m ->
                                            m.userId == lastEvent!!.userId
                                        }?.userId ?: return@forEachObserver
                                    )
                                }
                            }
                        }
                    },
                    durationWindow = 300,
                    timeoutWindow = 5000
                )
            }
        }

    companion object
}
