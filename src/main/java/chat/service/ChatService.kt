/*
 * Connects the app to a socket.io chat server. It authenticates with a chat token, sends JSON
 * requests that carry acks, and turns server events into calls on typed observer collections.
 * fetchUserProfile must run first: it stores the token and the connect callback, attaches one
 * Emitter.Listener per server event once per instance, hooks transport creation to add a token
 * header, and then connects. The chat:auth:succeeded or chat:auth:failed handler completes the
 * connect callback and sets authState. emitRequest sends only while authState is AUTHORIZED or
 * REAUTHORIZING, and attaches a CallbackedAck subclass that decodes a BaseResponse, picks error or
 * data, and reports on the main looper. Event consumers decode each payload before posting the
 * observer calls, and disconnect clears the token, the user, the callback and the state.
 */
package chat.service

import android.os.Looper
import app.ack.AckTimeoutError
import app.ack.TimeoutAck
import app.auth.HostConfig
import app.callback.ActionHandler
import app.callback.CallEventHandler
import app.callback.CloseHandler
import app.callback.ConfigHandler
import app.callback.ErrorHandler
import app.callback.MessageHandler
import app.callback.OnTokenExpiredObserver
import app.callback.OptionHandler
import app.callback.ResultHandler
import app.callback.SessionHandler
import app.callback.StateHandler
import app.callback.StatusHandler
import app.callback.TextHandler
import app.callback.ToggleHandler
import app.callback.ViewHandler
import app.chat.model.ChatChannel
import app.chat.model.LoggedUser
import app.chat.model.Message
import app.chat.request2.ChannelAddRequest
import app.chat.request2.DeleteChannelRequest
import app.chat.request2.GetChannelDetailsRequest
import app.chat.request2.GetChannelsPaginatedRequest
import app.chat.request2.GetMessagesDiffRequest
import app.chat.request2.GetMessagesRequest
import app.chat.request2.SendMessageRequest
import app.chat.request2.SendTypingRequest
import app.chat.request2.SocketSubscriptionRequest
import app.chat.request2.UpdateLastReadMessageRequest
import app.chat.request2.UpdateTokenRequest
import z8.json
import app.support.DelayedRunner
import app.token.ChatToken
import errors.ChatServiceUnauthorizedException
import chat.exception.WrongResponseTypeException
import chat.response.AuthenticationErrorEvent
import chat.response.BaseResponse
import chat.response.EmptyResponse
import chat.response.ErrorReason
import chat.response.ErrorResponse
import chat.response.ForceDisconnectEvent
import chat.response.GetChannelsPaginatedResponse
import chat.response.GetMessagesDiffPaginatedResponse
import chat.response.GetMessagesListPaginatedResponse
import chat.response.TimeoutErrorResponse
import chat.response.TokenAboutToExpireEvent
import chat.response.TokenExpiredEvent
import chat.response.UpdateTokenResponse
import chat.response.UserJoinedEvent
import chat.response.UserLeftEvent
import chat.response.UserPresenceEvent
import chat.response.UserTypingEvent
import io.socket.emitter.Emitter
import io.socket.engineio.client.Transport
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encodeToString
import observer.ObserverApi as ObserverCollection
import observer.ObserverCollection as ObserverInvocationHandler
import org.json.JSONObject
import socket.auth.PayloadMissingException
import socket.auth.SocketAuthException
import socket.auth.TokenDecodeException
import socket.auth.TokenExpiredException
import socket.auth.UnauthorizedUserException
import socket.auth.UserAliasMismatchException
import socket.auth.UserAliasMissingException
import socket.connection.ConnectionState
import socket.connection.SimpleObserverGroup
import socket.connection.SocketConnection
import socket.connection.SocketObserver
import java.lang.reflect.Proxy
import java.util.TreeMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Tag passed to the configured logger by every log line of the chat service.
 */
private const val TAG = "PrivatorChatService"

/**
 * This class represents the chat service and its events notifier system.
 *
 * This service owns the auth state and the socket event wiring, and dispatches server events to
 * typed observer collections on the main looper.
 *
 * Its wire formats follow the callers (ChatClient2, InternalChannel, ChannelMessages) and the
 * handler types of the API:
 * - observers are chosen by the handler type the API declares; each register method adds to
 *   them and each unregister method removes;
 * - "chat:auth:succeeded" is a BaseResponse<LoggedUser>; it completes the connect callback and
 *   then tells the auth observers, which load the channels;
 * - "chat:auth:failed" is {error: ErrorReason};
 * - "channel:oto:added" is {channel}, "channel:message:added" {channelId, message},
 *   "channel:message:updated" {message}, "user:channel:removed" {channelId};
 * - "channel:message:removed" is the removed Message (its observers take a Message);
 * - "channel:message:updated_last_read" is the Channel (its observers take a Channel);
 * - "channel:user:is_typing" is {userId, channelId}; "user:channel:joined"/"left" are
 *   {userId, channel};
 * - "force_disconnect" tells the observers, then disconnects the socket; "chat:token:expired"
 *   only tells the observers, so the token can still be renewed on the open socket;
 * - a token update reports the user of the server's answer.
 */
internal class ChatService private constructor(
    val configuration: HostConfig,
    val chatChannel: SocketConnection<SocketObserver, SimpleObserverGroup>,
    private val handler: DelayedRunner,
    private val executor: ExecutorService?
) : ChatServiceApi {

    /**
     * This public constructor builds a DelayedRunner on the main looper for the observer proxies
     * and a single-thread executor. Because it always passes that executor, the null-executor
     * branch of observers() is taken only when the private constructor receives null.
     */
    constructor(
        configuration: HostConfig,
        chatChannel: SocketConnection<SocketObserver, SimpleObserverGroup>
    ) : this(
        configuration,
        chatChannel,
        DelayedRunner(Looper.getMainLooper()),
        Executors.newSingleThreadExecutor()
    )

    /**
     * The connection's state changes need no action here: authorisation follows the auth events.
     */
    class ConnectionStateListener : SocketObserver {

        override fun onReconnecting() {
            val state = ConnectionState.DISCONNECTED
            doNothing()
        }

        override fun onConnected() {
            val state = ConnectionState.DISCONNECTED
            doNothing()
        }

        override fun onDisconnected() {
            val state = ConnectionState.DISCONNECTED
            doNothing()
        }

        override fun onReconnected() {
            val state = ConnectionState.DISCONNECTED
            doNothing()
        }

        private fun doNothing() = Unit
    }

    // Observer collections are proxies backed by an invocation handler, with the executor when one is set
    @Suppress("UNCHECKED_CAST")
    private fun <T> observers(): ObserverCollection<T> {
        // ObserverCollection and ObserverInvocationHandler are import aliases, for
        // observer.ObserverApi and observer.ObserverCollection. Each call builds a fresh
        // invocation handler, so every collection field below has its own handler and its own list
        // of observers.
        val invocationHandler = if (executor == null) {
            ObserverInvocationHandler<T>(handler)
        } else {
            ObserverInvocationHandler<T>(handler, executor)
        }
        // The dynamic proxy implements only the ObserverCollection interface. Every add, remove
        // and forEachObserver call made on a field below is routed to the invocation handler
        // created above, which holds the runner and, when present, the executor.
        return Proxy.newProxyInstance(
            ObserverCollection::class.java.classLoader,
            arrayOf<Class<*>>(ObserverCollection::class.java),
            invocationHandler
        ) as ObserverCollection<T>
    }

    /**
     * This is set by onAuthenticationResult when the server returns a user, and it is cleared by
     * disconnect.
     */
    private var chatUser: LoggedUser? = null
    /**
     * The transport header hook reads this each time it builds headers. fetchUserProfile and
     * fetchUser replace it, and disconnect clears it.
     */
    private var chatToken: ChatToken? = null
    /**
     * This is the one-shot completion for fetchUserProfile. It is cleared after a successful auth
     * and by disconnect. It is kept after a mapped auth error, a null user or a decode failure, so
     * a later auth event can still reach it.
     */
    private var connectCallback: ResultCallback<LoggedUser>? = null
    /**
     * This flag guards the one-time registration of the socket event handlers. disconnect does not
     * reset it, so this instance attaches its handlers only to the socket that was active on the
     * first fetchUserProfile call.
     */
    private var authRequested: Boolean = false

    /**
     * There is one proxy collection per server event kind. The handler type of each field decides
     * which method the consumers call on it. For example, ConfigHandler.onConfig is called for
     * auth success and CloseHandler.onClose for typing.
     */
    private val authSucceededObservers: ObserverCollection<ConfigHandler> = observers()
    private val authFailedObservers: ObserverCollection<CallEventHandler> = observers()
    private val channelAddedObservers: ObserverCollection<StateHandler> = observers()
    private val channelRemovedObservers: ObserverCollection<MessageHandler> = observers()
    private val messageAddedObservers: ObserverCollection<ViewHandler> = observers()
    private val messageRemovedObservers: ObserverCollection<OptionHandler> = observers()
    private val messageUpdatedObservers: ObserverCollection<ToggleHandler> = observers()
    private val lastMessageReadObservers: ObserverCollection<ActionHandler> = observers()
    private val tokenAboutToExpireObservers: ObserverCollection<SessionHandler> = observers()
    private val tokenExpiredObservers: ObserverCollection<OnTokenExpiredObserver> = observers()
    private val userTypingObservers: ObserverCollection<CloseHandler> = observers()
    private val userJoinedObservers: ObserverCollection<ResultHandler> = observers()
    private val userLeftObservers: ObserverCollection<StatusHandler> = observers()
    private val userPresenceObservers: ObserverCollection<ErrorHandler> = observers()
    private val forceDisconnectionObservers: ObserverCollection<TextHandler> =
        observers()

    /**
     * One listener instance is added in init and removed by identity in disconnect, so the same
     * object must be used for both calls.
     */
    private val chatChannelListener: ConnectionStateListener = ConnectionStateListener()
    /**
     * The state starts as UNAUTHORIZED. fetchUserProfile moves it to AUTHORIZING, or from
     * AUTHORIZED to REAUTHORIZING. onAuthenticationResult sets AUTHORIZED, and disconnect resets
     * it. emitRequest reads it to accept or refuse each request.
     */
    private var authState: AuthState = AuthState.UNAUTHORIZED

    /**
     * runOnMainThread uses this runner for every ack and event consumer. It is a separate
     * DelayedRunner from handler, although both wrap the main looper.
     */
    private var mainHandler: DelayedRunner = DelayedRunner(Looper.getMainLooper())

    init {
        // The listener is registered at construction. A service that is never disconnected keeps
        // it on the connection's observer group.
        chatChannel.getObservers().addItem(chatChannelListener)
    }

    /**
     * Resets the service to the unauthorised state. The socket event handlers attached by
     * fetchUserProfile stay on the socket, and authRequested stays true, so a later
     * fetchUserProfile does not attach them again.
     */
    fun disconnect() {
        chatChannel.getObservers().removeItem(chatChannelListener)
        chatUser = null
        chatToken = null
        connectCallback = null
        // The socket is disconnected only when the connection reports CONNECTED. In any other
        // state the connection is left as it is, while the local state is still reset.
        if (chatChannel.state == ConnectionState.CONNECTED) {
            chatChannel.disconnect()
        }
        // authState is reset after the socket call. Any request emitted afterwards is refused with
        // ChatServiceUnauthorizedException.
        authState = AuthState.UNAUTHORIZED
    }

    /**
     * Requests are refused unless the service is AUTHORIZED or REAUTHORIZING. With no socket,
     * nothing is sent and the callback is never invoked, so the caller gets neither success nor
     * error.
     */
    private fun <T> emitRequest(event: String, payload: String, callback: ResultCallback<T>, ack: () -> CallbackedAck<T>) {
        (if (authState == AuthState.AUTHORIZED || authState == AuthState.REAUTHORIZING)
            null
        else
            ChatServiceUnauthorizedException()).let {
            // The let receives either the refusal exception or null. A refusal is reported at once
            // on the caller's thread, not posted to the main looper as ack results are.
            if (it != null) {
                callback.onError(it)
            } else {
                // The ack factory runs only when a socket exists, so a refused or unsendable
                // request builds no ack. The encoded request string is parsed back into a
                // JSONObject before it is emitted.
                chatChannel.activeSocket?.let { socket ->
                    socket.emit(event, JSONObject(payload), ack())
                }
            }
        }
    }

    /**
     * DeleteChannelRequestAck also tells these observers after a successful delete, passing the
     * request's channelId.
     */
    override fun registerChannelRemovedListener(listener: MessageHandler) {
        channelRemovedObservers.add(listener)
    }

    /**
     * These observers are told with the decoded UserJoinedEvent when user:channel:joined arrives.
     */
    override fun registerUserJoinedListener(listener: ResultHandler) {
        userJoinedObservers.add(listener)
    }

    override fun fetchChannelDetails(
        request: GetChannelsPaginatedRequest,
        callback: ResultCallback<GetChannelsPaginatedResponse>
    ) {
        // Emits channels:details:paginated. The same callback is passed twice: the first copy
        // receives errors through CallbackedAck, and callback2 receives the decoded page on
        // success.
        emitRequest("channels:details:paginated", json.encodeToString(request), callback) {
            PaginatedChannelsRequest(
                this,
                callback,
                callback
            )
        }
    }

    /**
     * These observers receive the decoded UserLeftEvent when user:channel:left arrives.
     */
    override fun registerUserLeftListener(listener: StatusHandler) {
        userLeftObservers.add(listener)
    }

    override fun unregisterUserJoinedListener(listener: ResultHandler) {
        userJoinedObservers.remove(listener)
    }

    /**
     * Both the channel:message:updated_last_read event and UpdateLastReadMessageAck tell these
     * observers after the caller's own update succeeds, so an observer may see the same channel
     * twice.
     */
    override fun registerLastMessageReadListener(listener: ActionHandler) {
        lastMessageReadObservers.add(listener)
    }

    override fun unregisterLastMessageReadListener(listener: ActionHandler) {
        lastMessageReadObservers.remove(listener)
    }

    /**
     * Only channel:oto:added events tell these observers. ChannelAddRequestAck reports a channel
     * created through loginUser to its caller alone.
     */
    override fun registerChannelAddedListener(listener: StateHandler) {
        channelAddedObservers.add(listener)
    }

    /**
     * These observers receive the decoded TokenAboutToExpireEvent from
     * chat:token:is_about_to_expire.
     */
    override fun registerTokenAboutToExpireListener(listener: SessionHandler) {
        tokenAboutToExpireObservers.add(listener)
    }

    override fun requestLogin(
        request: UpdateLastReadMessageRequest,
        callback: ResultCallback<ChatChannel>
    ) {
        // Emits channel:message:update_last_read with the encoded UpdateLastReadMessageRequest. On
        // success, the ChatChannel the server returns reaches lastMessageReadObservers first and
        // then the callback.
        emitRequest("channel:message:update_last_read", json.encodeToString(request), callback) {
            UpdateLastReadMessageAck(
                this,
                callback,
                request,
                callback
            )
        }
    }

    override fun createChannel(
        request: GetChannelDetailsRequest,
        callback: ResultCallback<ChatChannel>
    ) {
        // Emits user:channel:details and reports the decoded ChatChannel to the callback. No
        // observers are told.
        emitRequest("user:channel:details", json.encodeToString(request), callback) {
            ChannelDetailsRequest(
                this,
                callback,
                callback
            )
        }
    }

    override fun deleteChannel(request: DeleteChannelRequest, callback: ResultCallback<String>) {
        // Emits user:channel:remove. The server's data is decoded as a String, but the caller and
        // the channelRemoved observers receive request.channelId instead of that value.
        emitRequest("user:channel:remove", json.encodeToString(request), callback) {
            DeleteChannelRequestAck(
                this,
                callback,
                request,
                callback
            )
        }
    }

    /**
     * Only channel:message:removed events tell these observers, each with the removed Message.
     */
    override fun registerMessageRemovedListener(listener: OptionHandler) {
        messageRemovedObservers.add(listener)
    }

    /**
     * These observers are told by channel:message:added events and by SendMessageRequestAck when
     * this client's own send succeeds.
     */
    override fun registerMessageAddedListener(listener: ViewHandler) {
        messageAddedObservers.add(listener)
    }

    /**
     * These observers receive each decoded UserPresenceEvent from chat:user:presence through
     * ErrorHandler.onError.
     */
    override fun registerUserPresenceListener(listener: ErrorHandler) {
        userPresenceObservers.add(listener)
    }

    override fun unregisterUserLeftListener(listener: StatusHandler) {
        userLeftObservers.remove(listener)
    }

    override fun unregisterMessageAddedListener(listener: ViewHandler) {
        messageAddedObservers.remove(listener)
    }

    override fun loginUser(request: ChannelAddRequest, callback: ResultCallback<ChatChannel>) {
        // Emits channel:oto:add. The decoded ChatChannel goes only to the callback.
        emitRequest("channel:oto:add", json.encodeToString(request), callback) {
            ChannelAddRequestAck(
                this,
                callback,
                callback
            )
        }
    }

    override fun requestChannelInfo(request: SendMessageRequest, callback: ResultCallback<Message>) {
        // Emits channel:message:add. The Message the server returns goes to messageAddedObservers
        // before the callback receives it.
        emitRequest("channel:message:add", json.encodeToString(request), callback) {
            SendMessageRequestAck(
                this,
                callback,
                request,
                callback
            )
        }
    }

    /**
     * These observers receive only the inner message of each channel:message:updated payload.
     */
    override fun registerMessageUpdatedListener(listener: ToggleHandler) {
        messageUpdatedObservers.add(listener)
    }

    override fun unregisterMessageUpdatedListener(listener: ToggleHandler) {
        messageUpdatedObservers.remove(listener)
    }

    override fun fetchUserProfile(request: ChatToken, callback: ResultCallback<LoggedUser>) {
        // The token and the callback are stored first. A second call therefore replaces the
        // pending callback, and the next transport headers carry the newer token.
        this.chatToken = request
        this.connectCallback = callback
        // The first call requires an active socket, because each activeSocket!! throws
        // NullPointerException when there is none. Later calls skip registration and only
        // reconnect.
        if (!this.authRequested) {
            this.authRequested = true
            // Each server event gets its own EventConsumer. The consumer decodes its payload shape
            // and logs parse failures under this event name.
            this.chatChannel.activeSocket!!.on(
                "chat:auth:succeeded", AuthTokenConsumer(
                    this
                )
            )
            this.chatChannel.activeSocket!!.on(
                "chat:auth:failed", ChatAuthConsumer(
                    this
                )
            )
            chatChannel.activeSocket!!.on(
                "channel:oto:added", OtoAddedParseErrorLogger(
                    this
                )
            )
            chatChannel.activeSocket!!.on(
                "user:channel:removed", UserChannelRemovedParseErrorLogger(
                    this
                )
            )
            chatChannel.activeSocket!!.on(
                "channel:message:added", MessageAddedParseErrorLogger(
                    this
                )
            )
            chatChannel.activeSocket!!.on(
                "channel:message:updated", MessageUpdatedParseErrorLogger(
                    this
                )
            )
            chatChannel.activeSocket!!.on(
                "channel:message:removed", MessageRemovedParseErrorLogger(
                    this
                )
            )
            chatChannel.activeSocket!!.on(
                "channel:message:updated_last_read", LastReadParseError(
                    this
                )
            )
            chatChannel.activeSocket!!.on(
                "chat:token:is_about_to_expire", TokenExpiryParseError(
                    this
                )
            )
            chatChannel.activeSocket!!.on(
                "chat:token:expired", TokenExpiredParseError(
                    this
                )
            )
            chatChannel.activeSocket!!.on(
                "channel:user:is_typing", TypingResponseLogger(
                    this
                )
            )
            chatChannel.activeSocket!!.on(
                "user:channel:joined", ChannelJoinedLogger(
                    this
                )
            )
            chatChannel.activeSocket!!.on(
                "user:channel:left", ChannelLeftLogger(
                    this
                )
            )
            chatChannel.activeSocket!!.on(
                "chat:user:presence", UserPresenceHandler(
                    this
                )
            )
            chatChannel.activeSocket!!.on(
                "force_disconnect", ForceDisconnectLogger(
                    this
                )
            )
            // This listens on the socket's manager, not on the socket, so every transport it
            // creates gets the token header hook. That includes transports created on reconnects.
            chatChannel.activeSocket!!.io().on(
                "transport",
                { args -> onTransportCreated(this, args) })
        }
        // connect() runs on every call, after the handlers are in place, so auth events that
        // arrive soon after connecting find a listener.
        chatChannel.connect()
        // Example: the first call moves UNAUTHORIZED to AUTHORIZING, which still refuses requests.
        // A call after success moves AUTHORIZED to REAUTHORIZING, which still lets requests
        // through. AUTHORIZING and REAUTHORIZING stay unchanged.
        when (this.authState) {
            AuthState.UNAUTHORIZED -> this.authState = AuthState.AUTHORIZING
            AuthState.AUTHORIZED -> this.authState = AuthState.REAUTHORIZING
            else -> {
                // Do nothing
            }
        }
    }

    override fun requestChannelMembers(
        request: GetMessagesRequest,
        callback: ResultCallback<GetMessagesListPaginatedResponse>
    ) {
        // Emits channel:message:list and reports the decoded GetMessagesListPaginatedResponse to
        // the callback only.
        emitRequest("channel:message:list", json.encodeToString(request), callback) {
            GetMessagesRequestAck(
                this,
                callback,
                callback
            )
        }
    }

    /**
     * These observers receive the decoded UserTypingEvent from incoming channel:user:is_typing
     * events.
     */
    override fun unregisterUserTypingListener(listener: CloseHandler) {
        userTypingObservers.remove(listener)
    }

    override fun registerUserTypingListener(listener: CloseHandler) {
        userTypingObservers.add(listener)
    }

    override fun fetchMessages(request: SendTypingRequest, callback: ResultCallback<EmptyResponse>) {
        // Emits the same channel:user:is_typing event name that the consumer listens to. The
        // reply's data must decode as an EmptyResponse.
        emitRequest("channel:user:is_typing", json.encodeToString(request), callback) {
            SendTypingRequestAck(
                this,
                callback,
                callback
            )
        }
    }

    override fun unregisterMessageRemovedListener(listener: OptionHandler) {
        messageRemovedObservers.remove(listener)
    }

    /**
     * These observers are told after connectCallback succeeds, on the main looper, and again on
     * every later successful auth.
     */
    override fun registerAuthSucceededListener(listener: ConfigHandler) {
        authSucceededObservers.add(listener)
    }

    override fun fetchUsers(
        request: SocketSubscriptionRequest,
        callback: ResultCallback<List<UserPresenceEvent>>
    ) {
        // Emits user:socket:subscription. The reply's data must decode as a JSON list of
        // UserPresenceEvent, and an empty list is passed on as is.
        emitRequest("user:socket:subscription", json.encodeToString(request), callback) {
            SocketSubscriptionAck(
                this,
                callback,
                callback
            )
        }
    }

    /**
     * These observers receive the reason of each force_disconnect payload.
     */
    override fun registerForceDisconnectionListener(listener: TextHandler) {
        forceDisconnectionObservers.add(listener)
    }

    /**
     * These observers receive the ErrorReason of each chat:auth:failed payload, after
     * onAuthenticationError has run.
     */
    override fun registerAuthFailedListener(listener: CallEventHandler) {
        authFailedObservers.add(listener)
    }

    override fun fetchUser(request: ChatToken, callback: ResultCallback<LoggedUser>) {
        // Renews the token on the open socket without changing authState or the stored connect
        // callback. The token is stored before the socket check. With no socket the call returns,
        // the callback is never invoked, and only future transport headers pick up the new token.
        this.chatToken = request
        val socket = chatChannel.activeSocket ?: return
        // Sends chat:token:update with an UpdateTokenRequest built from request.getChannelId().
        // The header hook sends the same value.
        socket.emit(
            "chat:token:update", JSONObject(
                json.encodeToString(
                    UpdateTokenRequest(request.getChannelId())
                )
            ),
            object : TimeoutAck(60000L) {
                // This follows the steps of CallbackedAck.onSuccess but reports through the
                // TokenUpdateSuccess and TokenUpdateFailure function objects, typed for
                // LoggedUser.
                override fun onSuccess(vararg args: Any?) {
                    // The type of the first argument is checked before any parsing. When it is
                    // AckTimeoutError, the callback gets a TimeoutErrorResponse and the JSON path is
                    // skipped.
                    if (args.firstOrNull() is AckTimeoutError) {
                        runOnMainThread(
                            this@ChatService,
                            TokenUpdateFailure(
                                this@ChatService,
                                TimeoutErrorResponse(),
                                callback
                            )
                        )
                        return
                    }

                    // An empty argument array (args[0] throws) or malformed JSON fails inside
                    // runCatching and is reported as a conversionError with code "-1".
                    kotlin.runCatching {
                        val response = json.decodeFromString(
                            BaseResponse.serializer(UpdateTokenResponse.serializer()),
                            args[0].toString()
                        )
                        // A non-null error wins over data. Here the choice is made before posting,
                        // whereas CallbackedAck makes it inside the posted block.
                        if (response.error != null) {
                            runOnMainThread(
                                this@ChatService,
                                TokenUpdateFailure(this@ChatService, response.error!!, callback)
                            )
                        } else {
                            // response.data is an UpdateTokenResponse. TokenUpdateSuccess passes
                            // only its user to the caller.
                            runOnMainThread(
                                this@ChatService,
                                TokenUpdateSuccess(this@ChatService, response.data, callback)
                            )
                        }
                    }.onFailure {
                        runOnMainThread(
                            this@ChatService,
                            TokenUpdateFailure(this@ChatService, conversionError(it), callback)
                        )
                    }
                }
            })
    }

    /**
     * These observers are called with no argument. The chat:token:expired payload is decoded only
     * to check it.
     */
    override fun registerTokenExpiredListener(listener: OnTokenExpiredObserver) {
        tokenExpiredObservers.add(listener)
    }

    override fun requestUserPresence(
        request: GetMessagesDiffRequest,
        callback: ResultCallback<GetMessagesDiffPaginatedResponse>
    ) {
        // Emits channel:messages:diff and reports the decoded GetMessagesDiffPaginatedResponse to
        // the callback only.
        emitRequest("channel:messages:diff", json.encodeToString(request), callback) {
            MessagesDiffRequest(
                this,
                callback,
                callback
            )
        }
    }

    /**
     * The companion holds the ack and listener classes. Each receives the service, which lets it
     * read the service's private observer collections, state and logger.
     */
    companion object {

        /**
         * fetchUser posts this as a function object. It logs the whole UpdateTokenResponse at
         * debug level, then hands its user to the callback.
         */
        private class TokenUpdateSuccess(
            private val service: ChatService,
            private val clientResponse: UpdateTokenResponse,
            private val callback: ResultCallback<LoggedUser>
        ) : () -> Unit {
            override fun invoke() {
                service.configuration.logger?.debug(tag = TAG, message = "token updated successfully for user: $clientResponse")
                callback.onSuccess(clientResponse.user)
            }
        }

        private class TokenUpdateFailure(
            private val service: ChatService,
            private val error: ErrorResponse,
            private val callback: ResultCallback<LoggedUser>
        ) : () -> Unit {
            override fun invoke() {
                // Only the message of the ErrorResponse reaches the caller. The code and the
                // reason are dropped; the full response is written only to the log.
                service.configuration.logger?.error(tag = TAG, message = "Unable to update token | $error")
                callback.onError(Throwable(error.message))
            }
        }

        /**
         * A decode failure is wrapped in an ErrorResponse so callers see one error shape. The
         * throwable's message fills every text field, and the code is fixed at "-1". When the
         * throwable has no message, the fixed text is used instead.
         */
        private fun conversionError(error: Throwable): ErrorResponse {
            // Example: a throwable with message "Unexpected JSON token" gives
            // ErrorResponse("Unexpected JSON token", "", ErrorReason(that text, "-1", that text,
            // that text)), so the caller's Throwable carries that text.
            val message = error.message ?: "Failed to convert response from server"
            return ErrorResponse(
                message,
                "",
                ErrorReason(
                    message,
                    "-1",
                    message,
                    message
                )
            )
        }

        /**
         * Ack for one request. It waits up to 60000 ms (60 seconds) for the server's reply, and
         * every outcome reaches the caller through the main thread, once: a timeout reports a
         * TimeoutErrorResponse and stops there; a non-null error wins over data, even if the
         * reply also carries data; a missing argument or a decode error is reported as an
         * ErrorResponse with code "-1". Success goes to [notifyResult].
         */
        abstract class CallbackedAck<T>(
            private val callback: ResultCallback<T>,
            private val service: ChatService,
            private val serializer: KSerializer<T>
        ) : TimeoutAck(60000L) {

            /**
             * This is called on the main looper with the decoded data when the reply carried no
             * error. Subclasses here may tell observers before they call their own success
             * callback.
             */
            abstract fun notifyResult(result: T)

            override fun onSuccess(vararg args: Any?) {
                // The timeout marker is checked before args[0] is turned into text, so a timeout
                // never reaches the JSON decoder.
                if (args.firstOrNull() is AckTimeoutError) {
                    notifyError(TimeoutErrorResponse())
                    return
                }
                runCatching {
                    // The reply is read as a BaseResponse whose data uses the subclass's
                    // serializer. An empty argument array throws on args[0] and goes to onFailure.
                    val response = json.decodeFromString(
                        BaseResponse.serializer(serializer),
                        args[0].toString()
                    )
                    val error = response.error
                    // Only the decode runs inside this runCatching. The error check and
                    // notifyResult run later, when the main looper executes the posted block,
                    // outside this runCatching.
                    runOnMainThread(service) {
                        if (error != null) {
                            failure(error)
                        } else {
                            notifyResult(response.data)
                        }
                    }
                }.onFailure {
                    notifyError(conversionError(it))
                }
            }

            /**
             * Used for the timeout and decode paths, so these reach the caller on the main looper
             * like server errors do.
             */
            private fun notifyError(error: ErrorResponse) {
                runOnMainThread(service) { failure(error) }
            }

            /**
             * The full ErrorResponse is logged, but the callback gets only its message, wrapped in
             * a plain Throwable.
             */
            private fun failure(error: ErrorResponse) {
                service.configuration.logger?.error(tag = TAG, message = "Request failed | $error")
                callback.onError(Throwable(error.message))
            }
        }

        /**
         * Socket listener for one server event. The first argument is parsed as a JSONObject and
         * handed to [onEvent] with its text; any failure, including an empty argument list, is
         * reported to [onError], which logs it.
         */
        abstract class EventConsumer<T>(private val service: ChatService) : Emitter.Listener {

            /**
             * inputData.first is the raw argument text, which parseListeners decodes.
             * inputData.second is the JSONObject, and only AuthTokenConsumer reads it.
             */
            abstract fun onEvent(service: ChatService, inputData: Pair<String, JSONObject>)

            /**
             * Each subclass here passes the failure to logParseError with its own event name, so
             * nothing reaches observers or callbacks.
             */
            abstract fun onError(it: Throwable)

            override fun call(vararg args: Any?) {
                runCatching {
                    // An empty argument list is turned into a Throwable, so onError logs it like a
                    // parse failure.
                    if (args.isEmpty()) throw Throwable("Response - Server unexpectedly nullable arguments received")
                    val text = args[0].toString()
                    // A JSONObject delivered by socket.io is used as is. Any other argument is
                    // parsed from its text, and text that is not a JSON object throws
                    // JSONException into onError.
                    onEvent(service, Pair(text, args[0] as? JSONObject ?: JSONObject(text)))
                }.onFailure {
                    onError(it)
                }
            }
        }

        /**
         * Decodes the payload as [P]; a String target receives the raw text, without JSON
         * decoding. Called inside [EventConsumer.onEvent], so a failure reaches its onError.
         */
        fun <P> parseListeners(inputData: Pair<String, JSONObject>, serializer: KSerializer<P>): P =
            json.decodeFromString(serializer, inputData.first)

        /**
         * Logs unparsed text under the fixed tag, prefixed with the event name so the failing
         * event can be identified.
         */
        fun logParseError(service: ChatService, event: String, error: Throwable) {
            // Example: a failure on user:channel:left with message "Missing field" logs
            // "user:channel:left Unable to parse response: Missing field".
            service.configuration.logger?.error(
                tag = TAG,
                message = "$event Unable to parse response: ${error.message ?: "Failed to convert response from server"}"
            )
        }

        /**
         * The payload is {userId, channelId}, the shape UserTypingEvent and its observers take.
         */
        class TypingResponseLogger(private val service: ChatService) :
            EventConsumer<UserTypingEvent>(service) {
            override fun onEvent(
                service: ChatService,
                inputData: Pair<String, JSONObject>
            ) {
                // This is decoded from the raw text before posting, so a bad payload goes to
                // onError and no observer is called.
                val event = parseListeners(inputData, UserTypingEvent.serializer())
                runOnMainThread(service) {
                    // Each typing observer receives the whole UserTypingEvent through onClose.
                    service.userTypingObservers.forEachObserver { it.onClose(event) }
                }
            }

            override fun onError(it: Throwable) {
                logParseError(service, "channel:user:is_typing", it)
            }

        }

        /**
         * The payload is decoded once, before posting, so a malformed event reaches onError and
         * no observer is half notified. The event consumers below follow the same pattern.
         */
        class OtoAddedParseErrorLogger(private val service: ChatService) :
            EventConsumer<OneToOneChannelAddedEvent>(service) {
            override fun onEvent(
                service: ChatService,
                inputData: Pair<String, JSONObject>
            ) {
                // The event wraps a channel, and only event.channel reaches the observers.
                val event = parseListeners(inputData, OneToOneChannelAddedEvent.serializer())
                runOnMainThread(service) {
                    service.channelAddedObservers.forEachObserver { it.onState(event.channel) }
                }
            }

            override fun onError(it: Throwable) {
                logParseError(service, "channel:oto:added", it)
            }
        }

        /**
         * On success it logs the diff and forwards it unchanged to callback2. Errors go through
         * the first callback argument via CallbackedAck.
         */
        class MessagesDiffRequest(
            private val service: ChatService,
            callback: ResultCallback<GetMessagesDiffPaginatedResponse>,
            private val callback2: ResultCallback<GetMessagesDiffPaginatedResponse>
        ) : CallbackedAck<GetMessagesDiffPaginatedResponse>(callback, service, GetMessagesDiffPaginatedResponse.serializer()) {
            override fun notifyResult(result: GetMessagesDiffPaginatedResponse) {
                service.configuration.logger?.debug(tag = TAG, message = "Get messages diff successful $result")
                callback2.onSuccess(result)
            }
        }

        /**
         * Same flow for a message list page: log, then forward the decoded response to callback2.
         */
        class GetMessagesRequestAck(
            private val service: ChatService,
            callback: ResultCallback<GetMessagesListPaginatedResponse>,
            private val callback2: ResultCallback<GetMessagesListPaginatedResponse>
        ) : CallbackedAck<GetMessagesListPaginatedResponse>(callback, service, GetMessagesListPaginatedResponse.serializer()) {
            override fun notifyResult(result: GetMessagesListPaginatedResponse) {
                service.configuration.logger?.debug(tag = TAG, message = "Get messages successful $result")
                callback2.onSuccess(result)
            }
        }

        /**
         * The decoded String result is ignored. The kept request supplies the channelId for the
         * log, the channelRemoved observers and the caller, in that order.
         */
        class DeleteChannelRequestAck(
            private val service: ChatService,
            callback: ResultCallback<String>,
            private val request: DeleteChannelRequest,
            private val callback2: ResultCallback<String>
        ) : CallbackedAck<String>(callback, service, String.serializer()) {
            override fun notifyResult(result: String) {
                service.configuration.logger?.debug(tag = TAG, message = "Delete channel successful ${request.channelId}")
                service.channelRemovedObservers.forEachObserver {
                    it.onMessage(request.channelId)
                }
                callback2.onSuccess(request.channelId)
            }
        }

        /**
         * Logs the decoded ChatChannel and forwards it. Unlike the channel:oto:added event, it
         * tells no channelAdded observers.
         */
        class ChannelAddRequestAck(
            private val service: ChatService,
            callback: ResultCallback<ChatChannel>,
            private val callback2: ResultCallback<ChatChannel>
        ) : CallbackedAck<ChatChannel>(callback, service, ChatChannel.serializer()) {
            override fun notifyResult(result: ChatChannel) {
                service.configuration.logger?.debug(tag = TAG, message = "channel added successfully $result")
                callback2.onSuccess(result)
            }
        }

        /**
         * This is the same flow as the other acks, written with an explicit secondary constructor
         * that stores service and callback2 in its own fields.
         */
        class ChannelDetailsRequest :
            CallbackedAck<ChatChannel> {
            private val service: ChatService
            private val callback2: ResultCallback<ChatChannel>

            constructor(
                service: ChatService,
                callback: ResultCallback<ChatChannel>,
                callback2: ResultCallback<ChatChannel>
            ) : super(callback, service, ChatChannel.serializer()) {
                this.service = service
                this.callback2 = callback2
            }

            override fun notifyResult(result: ChatChannel) {
                service.configuration.logger?.debug(tag = TAG, message = "Channel details found $result")
                callback2.onSuccess(result)
            }
        }

        /**
         * Observers get the channel the server returned, with its last-read records, and are
         * notified before the caller receives the same channel. The request is kept only so the
         * success log can name its messageId.
         */
        class UpdateLastReadMessageAck(
            private val service: ChatService,
            callback: ResultCallback<ChatChannel>,
            private val request: UpdateLastReadMessageRequest,
            private val callback2: ResultCallback<ChatChannel>
        ) : CallbackedAck<ChatChannel>(callback, service, ChatChannel.serializer()) {
            override fun notifyResult(result: ChatChannel) {
                service.configuration.logger?.debug(tag = TAG, message = "Updated message successfully ${request.messageId}")
                service.lastMessageReadObservers.forEachObserver { observer ->
                    observer.onAction(result)
                }
                callback2.onSuccess(result)
            }
        }

        /**
         * The success log lists only the channel ids of the page, for example [a, b], and the
         * whole response goes to callback2.
         */
        class PaginatedChannelsRequest(
            private val service: ChatService,
            callback: ResultCallback<GetChannelsPaginatedResponse>,
            private val callback2: ResultCallback<GetChannelsPaginatedResponse>
        ) : CallbackedAck<GetChannelsPaginatedResponse>(callback, service, GetChannelsPaginatedResponse.serializer()) {
            override fun notifyResult(result: GetChannelsPaginatedResponse) {
                service.configuration.logger?.debug(tag = TAG, message = "get channels paginated successful ${result.channels.map { it.channelId }}")
                callback2.onSuccess(result)
            }
        }

        /**
         * Observers get the message the server returned, before the caller's onSuccess. The
         * request body is logged at debug level.
         */
        class SendMessageRequestAck(
            private val service: ChatService,
            callback: ResultCallback<Message>,
            private val request: SendMessageRequest,
            private val callback2: ResultCallback<Message>
        ) : CallbackedAck<Message>(callback, service, Message.serializer()) {
            override fun notifyResult(result: Message) {
                service.configuration.logger?.debug(tag = TAG, message = "Send message successful ${request.messageBody}")
                service.messageAddedObservers.forEachObserver { observer ->
                    observer.onView(result)
                }
                callback2.onSuccess(result)
            }
        }

        /**
         * The EmptyResponse carries no content to use. Success is logged, and the decoded value is
         * passed through.
         */
        class SendTypingRequestAck(
            private val service: ChatService,
            callback: ResultCallback<EmptyResponse>,
            private val callback2: ResultCallback<EmptyResponse>
        ) : CallbackedAck<EmptyResponse>(callback, service, EmptyResponse.serializer()) {
            override fun notifyResult(result: EmptyResponse) {
                service.configuration.logger?.debug(tag = TAG, message = "Typing event sent successfully")
                callback2.onSuccess(result)
            }
        }

        /**
         * The decoded list is passed to callback2 as is. The log does not include its content.
         */
        class SocketSubscriptionAck(
            private val service: ChatService,
            callback: ResultCallback<List<UserPresenceEvent>>,
            private val callback2: ResultCallback<List<UserPresenceEvent>>
        ) : CallbackedAck<List<UserPresenceEvent>>(callback, service, ListSerializer(UserPresenceEvent.serializer())) {
            override fun notifyResult(result: List<UserPresenceEvent>) {
                service.configuration.logger?.debug(tag = TAG, message = "Subscription request sent successfully")
                callback2.onSuccess(result)
            }
        }

        // Adds the chat token header to every request of a newly created transport
        @Suppress("UNCHECKED_CAST")
        private fun onTransportCreated(service: ChatService, args: Array<out Any?>) {
            (args[0] as Transport).on(Transport.EVENT_REQUEST_HEADERS) { headerArgs ->
                val token = service.chatToken ?: return@on
                // The token is read each time headers are built, so the latest value from
                // fetchUser or fetchUserProfile is used. With no token the headers are left
                // untouched, and any existing "token" entry is replaced.
                val headers = headerArgs[0] as MutableMap<String, List<String>>
                // The header value is a one-element list built from the token's getChannelId(),
                // which is the same value fetchUser sends.
                headers["token"] = listOf(token.getChannelId())
            }
        }

        /**
         * The observers are told before disconnect() is called. That way the parsed event still
         * reaches them even if disconnecting throws.
         */
        class ForceDisconnectLogger(private val service: ChatService) :
            EventConsumer<ForceDisconnectEvent>(service) {
            override fun onEvent(
                service: ChatService,
                inputData: Pair<String, JSONObject>
            ) {
                // This is decoded before anything is posted, so a malformed payload goes to
                // onError and the connection is not disconnected.
                val event = parseListeners(inputData, ForceDisconnectEvent.serializer())
                runOnMainThread(service) {
                    service.forceDisconnectionObservers.forEachObserver { it.onText(event.reason) }
                }
                // This calls the connection's disconnect, not ChatService.disconnect, so the
                // service's authState, token and connect callback stay as they are.
                service.chatChannel.disconnect()
            }

            override fun onError(it: Throwable) {
                logParseError(service, "force_disconnect", it)
            }
        }

        /**
         * Presence observers receive the event through ErrorHandler.onError, the only method this
         * class calls on them, even though the payload is not an error.
         */
        class UserPresenceHandler(private val service: ChatService) :
            EventConsumer<UserPresenceEvent>(service) {
            override fun onEvent(
                service: ChatService,
                inputData: Pair<String, JSONObject>
            ) {
                // A bad payload is logged under chat:user:presence, and no presence observer is
                // called.
                val event = parseListeners(inputData, UserPresenceEvent.serializer())
                runOnMainThread(service) {
                    service.userPresenceObservers.forEachObserver { it.onError(event) }
                }
            }

            override fun onError(it: Throwable) {
                logParseError(service, "chat:user:presence", it)
            }

        }

        /**
         * The payload decodes as UserLeftEvent, which is {userId, channel}, and each userLeft
         * observer gets the whole event.
         */
        class ChannelLeftLogger(private val service: ChatService) :
            EventConsumer<UserLeftEvent>(service) {
            override fun onEvent(
                service: ChatService,
                inputData: Pair<String, JSONObject>
            ) {
                val event = parseListeners(inputData, UserLeftEvent.serializer())
                runOnMainThread(service) {
                    service.userLeftObservers.forEachObserver { it.onStatus(event) }
                }
            }

            override fun onError(it: Throwable) {
                logParseError(service, "user:channel:left", it)
            }
        }

        /**
         * The payload decodes as UserJoinedEvent, which is {userId, channel}, and each userJoined
         * observer gets the whole event.
         */
        class ChannelJoinedLogger(private val service: ChatService) :
            EventConsumer<UserJoinedEvent>(service) {
            override fun onEvent(
                service: ChatService,
                inputData: Pair<String, JSONObject>
            ) {
                val event = parseListeners(inputData, UserJoinedEvent.serializer())
                runOnMainThread(service) {
                    service.userJoinedObservers.forEachObserver { it.onResult(event) }
                }
            }

            override fun onError(it: Throwable) {
                logParseError(service, "user:channel:joined", it)
            }
        }

        /**
         * The expiry only notifies observers. The socket stays open and the service state is
         * unchanged, so fetchUser can still renew the token.
         */
        class TokenExpiredParseError(private val service: ChatService) :
            EventConsumer<TokenExpiredEvent>(service) {
            override fun onEvent(
                service: ChatService,
                inputData: Pair<String, JSONObject>
            ) {
                // The result is discarded. The decode only rejects a malformed payload, which
                // reaches onError, and then no observer is told.
                parseListeners(inputData, TokenExpiredEvent.serializer())
                runOnMainThread(service) {
                    service.tokenExpiredObservers.forEachObserver { it.onTokenExpired() }
                }
            }

            override fun onError(it: Throwable) {
                logParseError(service, "chat:token:expired", it)
            }
        }

        /**
         * The decoded TokenAboutToExpireEvent is passed whole to each observer's onSession.
         */
        class TokenExpiryParseError(private val service: ChatService) :
            EventConsumer<TokenAboutToExpireEvent>(service) {
            override fun onEvent(
                service: ChatService,
                inputData: Pair<String, JSONObject>
            ) {
                val event = parseListeners(inputData, TokenAboutToExpireEvent.serializer())
                runOnMainThread(service) {
                    service.tokenAboutToExpireObservers.forEachObserver { it.onSession(event) }
                }
            }

            override fun onError(it: Throwable) {
                logParseError(service, "chat:token:is_about_to_expire", it)
            }
        }

        /**
         * Decodes the first argument as a ChatChannel and passes it to every ActionHandler in
         * lastMessageReadObservers.
         */
        class LastReadParseError(private val service: ChatService) :
            EventConsumer<ChatChannel>(service) {
            override fun onEvent(
                service: ChatService,
                inputData: Pair<String, JSONObject>
            ) {
                val channel = parseListeners(inputData, ChatChannel.serializer())
                runOnMainThread(service) {
                    service.lastMessageReadObservers.forEachObserver { it.onAction(channel) }
                }
            }

            override fun onError(it: Throwable) {
                logParseError(service, "channel:message:updated_last_read", it)
            }
        }

        /**
         * The payload is the removed message, which its observers take.
         */
        class MessageRemovedParseErrorLogger(private val service: ChatService) :
            EventConsumer<Message>(service) {
            override fun onEvent(
                service: ChatService,
                inputData: Pair<String, JSONObject>
            ) {
                val message = parseListeners(inputData, Message.serializer())
                runOnMainThread(service) {
                    service.messageRemovedObservers.forEachObserver { it.onOption(message) }
                }
            }

            override fun onError(it: Throwable) {
                logParseError(service, "channel:message:removed", it)
            }
        }

        /**
         * The payload is {message}, and only the inner message reaches each observer's onToggle.
         */
        class MessageUpdatedParseErrorLogger(private val service: ChatService) :
            EventConsumer<MessageUpdatedEvent>(service) {
            override fun onEvent(
                service: ChatService,
                inputData: Pair<String, JSONObject>
            ) {
                val event = parseListeners(inputData, MessageUpdatedEvent.serializer())
                runOnMainThread(service) {
                    service.messageUpdatedObservers.forEachObserver { it.onToggle(event.message) }
                }
            }

            override fun onError(it: Throwable) {
                logParseError(service, "channel:message:updated", it)
            }
        }

        class MessageAddedParseErrorLogger(private val service: ChatService) :
            EventConsumer<MessageAddedEvent>(service) {
            override fun onEvent(
                service: ChatService,
                inputData: Pair<String, JSONObject>
            ) {
                // A payload without a decodable message fails here and is logged under
                // channel:message:added.
                val event = parseListeners(inputData, MessageAddedEvent.serializer())
                runOnMainThread(service) {
                    // The message comes from the decoded event, so observers see the server's
                    // view.
                    service.messageAddedObservers.forEachObserver { it.onView(event.message) }
                }
            }

            override fun onError(it: Throwable) {
                logParseError(service, "channel:message:added", it)
            }

        }

        /**
         * The payload is {channelId}. Observers get the bare id, the same value
         * DeleteChannelRequestAck sends after a local delete.
         */
        class UserChannelRemovedParseErrorLogger(private val service: ChatService) :
            EventConsumer<UserChannelRemovedEvent>(service) {
            override fun onEvent(
                service: ChatService,
                inputData: Pair<String, JSONObject>
            ) {
                val event = parseListeners(inputData, UserChannelRemovedEvent.serializer())
                runOnMainThread(service) {
                    service.channelRemovedObservers.forEachObserver { it.onMessage(event.channelId) }
                }
            }

            override fun onError(it: Throwable) {
                logParseError(service, "user:channel:removed", it)
            }
        }

        /**
         * The failure payload is {error: ErrorReason}. The callback and the auth-failed observers
         * are both told.
         */
        class ChatAuthConsumer(private val service: ChatService) :
            EventConsumer<AuthenticationErrorEvent>(service) {
            override fun onEvent(
                service: ChatService,
                response: Pair<String, JSONObject>
            ) {
                // The payload is decoded before posting, so a malformed failure event is only
                // logged and the connect callback stays pending.
                val event = parseListeners(response, AuthenticationErrorEvent.serializer())
                runOnMainThread(service) {
                    // onAuthenticationError runs first. For an unmapped code the service is
                    // already disconnected when the auth-failed observers are told.
                    onAuthenticationError(service, event.error)
                    service.authFailedObservers.forEachObserver { it.onEvent(event.error) }
                }
            }

            override fun onError(it: Throwable) {
                logParseError(service, "chat:auth:failed", it)
            }

        }

        /**
         * Reads only the data object of the JSONObject. When it is absent or not an object, the
         * user is null and onAuthenticationResult takes its error path. When data is present but
         * fails to decode, the failure goes to onError, and the connect callback stays pending.
         */
        class AuthTokenConsumer(private val service: ChatService) :
            EventConsumer<BaseResponse<LoggedUser>>(service) {
            override fun onEvent(
                service: ChatService,
                response: Pair<String, JSONObject>
            ) {
                val user = response.second.optJSONObject("data")?.let {
                    json.decodeFromString(LoggedUser.serializer(), it.toString())
                }
                runOnMainThread(service) {
                    onAuthenticationResult(service, user)
                }
            }

            override fun onError(it: Throwable) {
                logParseError(service, "chat:auth:succeeded", it)
            }
        }

        /**
         * Returns whatever the DelayedRunner's post returns. No caller in this class reads that
         * value.
         */
        fun runOnMainThread(service: ChatService, action: () -> Unit): Boolean {
            return service.mainHandler.post {
                action()
            }
        }

        /**
         * A null user is reported as an error and leaves authState and connectCallback unchanged,
         * so a later auth event can still complete the same callback. A non-null user completes it
         * once and then clears it; the auth observers are told after, so they can read the new
         * user and send requests.
         */
        fun onAuthenticationResult(service: ChatService, chatUser: LoggedUser?) {
            // This log runs before the null check, so a null user still logs "Authentication
            // successful null".
            service.configuration.logger?.debug(
                tag = TAG,
                message = "Authentication successful ${chatUser?.userId}"
            )
            if (chatUser == null) {
                service.configuration.logger?.error(
                    tag = TAG,
                    message = "Unable to connect to chat service"
                )
                // The error goes to the pending callback, if any. With no pending callback it is
                // only logged.
                service.connectCallback?.onError(Throwable("Unable to connect to chat service"))
            } else {
                // authState becomes AUTHORIZED before the callback runs, so requests emitted from
                // onSuccess or from the auth observers pass emitRequest.
                service.authState = AuthState.AUTHORIZED
                service.chatUser = chatUser
                service.configuration.logger?.debug(tag = TAG, message = "$chatUser")
                service.connectCallback?.onSuccess(chatUser)
                service.connectCallback = null
                service.authSucceededObservers.forEachObserver { it.onConfig(chatUser) }
            }
        }

        /**
         * Maps the server code to a typed exception. Example: code "002" gives
         * TokenExpiredException, which is reported to connectCallback, and the method returns with
         * the socket, token, callback and authState unchanged. Code "010" matches nothing, so the
         * callback gets a Throwable with the reason's message, and disconnect() then clears the
         * callback and token and resets authState.
         */
        fun onAuthenticationError(service: ChatService, errorReason: ErrorReason) {
            service.configuration.logger?.error(
                tag = TAG,
                message = "Unable to connect to chat service | ${errorReason.message}"
            )
            // Codes are compared as exact strings, so "2" or " 002" would fall to the else branch
            // and the disconnect path.
            when (errorReason.code) {
                "-99" -> WrongResponseTypeException()

                "001" -> SocketAuthException(1)

                "002" -> TokenExpiredException()

                "003" -> PayloadMissingException()

                "004" -> TokenDecodeException()

                "005" -> UserAliasMissingException()

                "006" -> UserAliasMismatchException()

                "007" -> UnauthorizedUserException()

                else -> null
            }?.let {
                // The return skips disconnect. After a mapped error the socket stays as it is, and
                // connectCallback is not cleared, so a later auth event can still complete it.
                service.connectCallback?.onError(it)
                return
            }
            // This runs only for unmapped codes. The callback is told before disconnect() sets it
            // to null.
            service.connectCallback?.onError(Throwable(errorReason.message))
            // This is ChatService.disconnect. It removes the connection listener, clears the user,
            // token and callback, disconnects a CONNECTED socket, and resets authState.
            service.disconnect()
        }
    }

}
