package chat.service

import android.os.Looper
import app.ack.AckTimeoutError
import app.ack.TimeoutAck
import app.auth.HostConfig
import app.callback.OnAuthenticationFailedObserver
import app.callback.OnAuthenticationSucceededObserver
import app.callback.OnChannelAddedObserver
import app.callback.OnChannelRemovedObserver
import app.callback.OnLastMessageReadObserver
import app.callback.OnMessageAddedObserver
import app.callback.OnMessageRemovedObserver
import app.callback.OnMessageUpdatedObserver
import app.callback.OnTokenAboutToExpireObserver
import app.callback.OnTokenExpiredObserver
import app.callback.OnUserForceDisconnectionObserver
import app.callback.OnUserJoinedObserver
import app.callback.OnUserLeftObserver
import app.callback.OnUserPresenceObserver
import app.callback.OnUserTypingObserver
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
import chat.response.BaseResponse
import chat.response.EmptyResponse
import chat.response.ErrorReason
import chat.response.ErrorResponse
import chat.response.GetChannelsPaginatedResponse
import chat.response.GetMessagesDiffPaginatedResponse
import chat.response.GetMessagesListPaginatedResponse
import chat.response.TimeoutErrorResponse
import chat.response.UpdateTokenResponse
import chat.response.UserPresenceEvent
import io.socket.engineio.client.Transport
import kotlinx.serialization.decodeFromString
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
import socket.connection.ConfiguredSocketConnection
import socket.connection.ConnectionState
import java.lang.reflect.Proxy
import java.util.TreeMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * This service owns the auth state and the socket event wiring, and dispatches server events to
 * typed observer collections on the main looper.
 */
internal class ChatService private constructor(
    val configuration: HostConfig,
    val chatChannel: ConfiguredSocketConnection,
    private val handler: DelayedRunner,
    private val executor: ExecutorService?
) : ChatServiceApi {

    /**
     * The public constructor posts to the main looper and always supplies an executor for observer
     * dispatch.
     */
    constructor(configuration: HostConfig, chatChannel: ConfiguredSocketConnection) : this(
        configuration,
        chatChannel,
        DelayedRunner(Looper.getMainLooper()),
        Executors.newSingleThreadExecutor()
    )

    // Observer collections are proxies backed by an invocation handler, with the executor when one is set
    @Suppress("UNCHECKED_CAST")
    private fun <T> observers(): ObserverCollection<T> {
        // The executor is null only through the private constructor. The public constructor always
        // supplies a single-thread executor.
        val invocationHandler = if (executor == null) {
            ObserverInvocationHandler<T>(handler)
        } else {
            ObserverInvocationHandler<T>(handler, executor)
        }
        return Proxy.newProxyInstance(
            ObserverCollection::class.java.classLoader,
            arrayOf<Class<*>>(ObserverCollection::class.java),
            invocationHandler
        ) as ObserverCollection<T>
    }

    /**
     * chatUser is set only by a successful auth event. chatToken is read by the transport header
     * hook. connectCallback is the pending fetchUserProfile callback.
     */
    private var chatUser: LoggedUser? = null
    private var chatToken: ChatToken? = null
    private var connectCallback: ResultCallback<LoggedUser>? = null
    private var authRequested: Boolean = false

    private val authSucceededObservers: ObserverCollection<OnAuthenticationSucceededObserver> = observers()
    private val authFailedObservers: ObserverCollection<OnAuthenticationFailedObserver> = observers()
    private val channelAddedObservers: ObserverCollection<OnChannelAddedObserver> = observers()
    private val channelRemovedObservers: ObserverCollection<OnChannelRemovedObserver> = observers()
    private val messageAddedObservers: ObserverCollection<OnMessageAddedObserver> = observers()
    private val messageRemovedObservers: ObserverCollection<OnMessageRemovedObserver> = observers()
    private val messageUpdatedObservers: ObserverCollection<OnMessageUpdatedObserver> = observers()
    private val lastMessageReadObservers: ObserverCollection<OnLastMessageReadObserver> = observers()
    private val tokenAboutToExpireObservers: ObserverCollection<OnTokenAboutToExpireObserver> = observers()
    private val tokenExpiredObservers: ObserverCollection<OnTokenExpiredObserver> = observers()
    private val userTypingObservers: ObserverCollection<OnUserTypingObserver> = observers()
    private val userJoinedObservers: ObserverCollection<OnUserJoinedObserver> = observers()
    private val userLeftObservers: ObserverCollection<OnUserLeftObserver> = observers()
    private val userPresenceObservers: ObserverCollection<OnUserPresenceObserver> = observers()
    private val forceDisconnectionObservers: ObserverCollection<OnUserForceDisconnectionObserver> =
        observers()

    private val chatChannelListener: ConnectionStateListener = ConnectionStateListener()
    /**
     * The lifecycle is UNAUTHORIZED, then AUTHORIZING after fetchUserProfile, then AUTHORIZED on
     * auth success. A further fetchUserProfile moves AUTHORIZED to REAUTHORIZING. disconnect()
     * always resets the state to UNAUTHORIZED.
     */
    private var authState: AuthState = AuthState.UNAUTHORIZED

    /**
     * This is a separate runner from handler and is used only by runOnMainThread.
     */
    private var mainHandler: DelayedRunner = DelayedRunner(Looper.getMainLooper())

    init {
        // The listener is added only here, once per instance. After disconnect() removes it,
        // nothing in this class adds it back.
        chatChannel.addListener(chatChannelListener)
    }

    /**
     * The listener is removed before the state is cleared, so no state callbacks arrive during
     * teardown. The socket is disconnected only when it is CONNECTED, and authState is reset last.
     * Any pending connect callback is dropped without being invoked.
     */
    fun disconnect() {
        chatChannel.removeListener(chatChannelListener)
        chatUser = null
        chatToken = null
        connectCallback = null
        if (chatChannel.state == ConnectionState.CONNECTED) {
            chatChannel.disconnect()
        }
        authState = AuthState.UNAUTHORIZED
    }

    override fun registerCallListener(observer: OnChannelRemovedObserver) {
        channelRemovedObservers.add(observer)
    }

    override fun unregisterCallListener(observer: OnUserTypingObserver) {
        userTypingObservers.add(observer)
    }

    override fun fetchChannelDetails(
        getChannelsPaginatedRequest: GetChannelsPaginatedRequest,
        callback: ResultCallback<GetChannelsPaginatedResponse>
    ) {
        (if (authState == AuthState.AUTHORIZED || authState == AuthState.REAUTHORIZING)
            null
        else
            ChatServiceUnauthorizedException()).let {
            if (it != null) {
                callback.onError(it)
            } else {
                // With no socket, nothing is sent and the callback is never invoked, so the caller
                // gets neither success nor error.
                chatChannel.socket?.let { socket ->
                    socket.emit(
                        "channels:details:paginated", JSONObject(
                            json.encodeToString(getChannelsPaginatedRequest)
                        ),
                        PaginatedChannelsRequest(
                            this,
                            callback,
                            callback
                        )
                    )
                }
            }
        }
    }

    override fun registerSessionListener(observer: OnUserLeftObserver) {
        userLeftObservers.add(observer)
    }

    override fun registerChannelListener(observer: OnUserJoinedObserver) {
        userJoinedObservers.remove(observer)
    }

    override fun registerMessageListener(observer: OnLastMessageReadObserver) {
        lastMessageReadObservers.add(observer)
    }

    override fun unregisterMessageListener(observer: OnChannelAddedObserver) {
        channelAddedObservers.add(observer)
    }

    override fun registerCallStateListener(observer: OnUserJoinedObserver) {
        userJoinedObservers.add(observer)
    }

    override fun requestLogin(
        updateLastReadMessageRequest: UpdateLastReadMessageRequest,
        callback: ResultCallback<ChatChannel>
    ) {
        (if (authState == AuthState.AUTHORIZED || authState == AuthState.REAUTHORIZING)
            null
        else
            ChatServiceUnauthorizedException()).let {
            if (it != null) {
                callback.onError(it)
            } else {
                chatChannel.socket?.let { socket ->
                    socket.emit(
                        "channel:message:update_last_read", JSONObject(
                            json.encodeToString(updateLastReadMessageRequest)
                        ),
                        UpdateLastReadMessageAck(
                            this,
                            callback,
                            updateLastReadMessageRequest,
                            callback
                        )
                    )
                }
            }
        }
    }

    override fun fetchChannelInfo(
        getChannelDetailsRequest: GetChannelDetailsRequest,
        callback: ResultCallback<ChatChannel>
    ) {
        (if (authState == AuthState.AUTHORIZED || authState == AuthState.REAUTHORIZING)
            null
        else
            ChatServiceUnauthorizedException()).let {
            if (it != null) {
                callback.onError(it)
            } else {
                chatChannel.socket?.let { socket ->
                    socket.emit(
                        "user:channel:details", JSONObject(
                            json.encodeToString(getChannelDetailsRequest)
                        ),
                        ChannelDetailsRequest(
                            this,
                            callback,
                            callback
                        )
                    )
                }
            }
        }
    }

    override fun deleteChannel(deleteChannelRequest: DeleteChannelRequest, callback: ResultCallback<String>) {
        (if (authState == AuthState.AUTHORIZED || authState == AuthState.REAUTHORIZING)
            null
        else
            ChatServiceUnauthorizedException()).let {
            if (it != null) {
                callback.onError(it)
            } else {
                chatChannel.socket?.let { socket ->
                    socket.emit(
                        "user:channel:remove", JSONObject(
                            json.encodeToString(deleteChannelRequest)
                        ),
                        DeleteChannelRequestAck(
                            this,
                            callback,
                            deleteChannelRequest,
                            callback
                        )
                    )
                }
            }
        }
    }

    override fun registerTypingListener(observer: OnMessageRemovedObserver) {
        messageRemovedObservers.add(observer)
    }

    override fun registerPresenceListener(observer: OnMessageAddedObserver) {
        messageAddedObservers.remove(observer)
    }

    override fun unregisterChannelListener(observer: OnUserPresenceObserver) {
        userPresenceObservers.add(observer)
    }

    override fun unregisterSessionListener(observer: OnUserLeftObserver) {
        userLeftObservers.remove(observer)
    }

    override fun unregisterPresenceListener(observer: OnMessageAddedObserver) {
        messageAddedObservers.add(observer)
    }

    override fun loginUser(addChannelRequest: ChannelAddRequest, callback: ResultCallback<ChatChannel>) {
        (if (authState == AuthState.AUTHORIZED || authState == AuthState.REAUTHORIZING)
            null
        else
            ChatServiceUnauthorizedException()).let {
            if (it != null) {
                callback.onError(it)
            } else {
                chatChannel.socket?.let { socket ->
                    socket.emit(
                        "channel:oto:add", JSONObject(
                            json.encodeToString(addChannelRequest)
                        ),
                        ChannelAddRequestAck(
                            this,
                            callback,
                            callback
                        )
                    )
                }
            }
        }
    }

    override fun requestChannelInfo(sendMessageRequest: SendMessageRequest, callback: ResultCallback<Message>) {
        (if (authState == AuthState.AUTHORIZED || authState == AuthState.REAUTHORIZING)
            null
        else
            ChatServiceUnauthorizedException()).let {
            if (it != null) {
                callback.onError(it)
            } else {
                chatChannel.socket?.let { socket ->
                    socket.emit(
                        "channel:message:add", JSONObject(
                            json.encodeToString(sendMessageRequest)
                        ),
                        SendMessageRequestAck(
                            this,
                            callback,
                            sendMessageRequest,
                            callback
                        )
                    )
                }
            }
        }
    }

    override fun registerConnectionListener(observer: OnTokenAboutToExpireObserver) {
        tokenAboutToExpireObservers.add(observer)
    }

    override fun unregisterConnectionListener(observer: OnMessageUpdatedObserver) {
        messageUpdatedObservers.remove(observer)
    }

    override fun fetchUserProfile(chatToken: ChatToken, callback: ResultCallback<LoggedUser>) {
        this.chatToken = chatToken
        this.connectCallback = callback
        // Socket listeners are attached only on the first call for this instance. Later calls just
        // replace the token and the pending callback. disconnect() never resets authRequested, so
        // these listeners are not attached again afterwards. The socket!! calls throw if the
        // socket is null on this first call.
        if (!this.authRequested) {
            this.authRequested = true
            this.chatChannel.socket!!.on(
                "chat:auth:succeeded", AuthTokenConsumer(
                    this
                )
            )
            this.chatChannel.socket!!.on(
                "chat:auth:failed", ChatAuthConsumer(
                    this
                )
            )
            chatChannel.socket!!.on(
                "channel:oto:added", OtoAddedParseErrorLogger(
                    this
                )
            )
            chatChannel.socket!!.on(
                "user:channel:removed", UserChannelRemovedParseErrorLogger(
                    this
                )
            )
            chatChannel.socket!!.on(
                "channel:message:added", MessageAddedParseErrorLogger(
                    this
                )
            )
            chatChannel.socket!!.on(
                "channel:message:updated", MessageUpdatedParseErrorLogger(
                    this
                )
            )
            chatChannel.socket!!.on(
                "channel:message:removed", MessageRemovedParseErrorLogger(
                    this
                )
            )
            chatChannel.socket!!.on(
                "channel:message:updated_last_read", LastReadParseError(
                    this
                )
            )
            chatChannel.socket!!.on(
                "chat:token:is_about_to_expire", TokenExpiryParseError(
                    this
                )
            )
            chatChannel.socket!!.on(
                "chat:token:expired", TokenExpiredParseError(
                    this
                )
            )
            chatChannel.socket!!.on(
                "channel:user:is_typing", TypingResponseLogger(
                    this
                )
            )
            chatChannel.socket!!.on(
                "user:channel:joined", ChannelJoinedLogger(
                    this
                )
            )
            chatChannel.socket!!.on(
                "user:channel:left", ChannelLeftLogger(
                    this
                )
            )
            chatChannel.socket!!.on(
                "chat:user:presence", UserPresenceHandler(
                    this
                )
            )
            chatChannel.socket!!.on(
                "force_disconnect", ForceDisconnectLogger(
                    this
                )
            )
            chatChannel.socket!!.io().on(
                "transport",
                { args -> onTransportCreated(this, args) })
        }
        chatChannel.connect()
        // This runs after connect(). UNAUTHORIZED becomes AUTHORIZING and AUTHORIZED becomes
        // REAUTHORIZING. A call made while already AUTHORIZING or REAUTHORIZING leaves the state
        // as it is.
        when (this.authState) {
            AuthState.UNAUTHORIZED -> this.authState = AuthState.AUTHORIZING
            AuthState.AUTHORIZED -> this.authState = AuthState.REAUTHORIZING
            else -> {
                // Do nothing
            }
        }
    }

    override fun requestChannelMembers(
        getMessagesRequest: GetMessagesRequest,
        callback: ResultCallback<GetMessagesListPaginatedResponse>
    ) {
        (if (authState == AuthState.AUTHORIZED || authState == AuthState.REAUTHORIZING)
            null
        else
            ChatServiceUnauthorizedException()).let {
            if (it != null) {
                callback.onError(it)
            } else {
                chatChannel.socket?.let { socket ->
                    socket.emit(
                        "channel:message:list", JSONObject(
                            json.encodeToString(getMessagesRequest)
                        ),
                        GetMessagesRequestAck(
                            this,
                            callback,
                            callback
                        )
                    )
                }
            }
        }
    }

    override fun unregisterUserListener(observer: OnUserTypingObserver) {
        userTypingObservers.remove(observer)
    }

    override fun fetchMessages(sendTypingRequest: SendTypingRequest, callback: ResultCallback<EmptyResponse>) {
        (if (authState == AuthState.AUTHORIZED || authState == AuthState.REAUTHORIZING)
            null
        else
            ChatServiceUnauthorizedException()).let {
            if (it != null) {
                callback.onError(it)
            } else {
                chatChannel.socket?.let { socket ->
                    socket.emit(
                        "channel:user:is_typing", JSONObject(
                            json.encodeToString(sendTypingRequest)
                        ),
                        SendTypingRequestAck(
                            this,
                            callback,
                            callback
                        )
                    )
                }
            }
        }
    }

    override fun registerMessageUpdateListener(observer: OnMessageUpdatedObserver) {
        messageUpdatedObservers.add(observer)
    }

    override fun unregisterTypingListener(observer: OnMessageRemovedObserver) {
        messageRemovedObservers.remove(observer)
    }

    override fun registerAudioListener(observer: OnAuthenticationSucceededObserver) {
        authSucceededObservers.add(observer)
    }

    override fun fetchUsers(
        subscriptionRequest: SocketSubscriptionRequest,
        callback: ResultCallback<List<UserPresenceEvent>>
    ) {
        (if (authState == AuthState.AUTHORIZED || authState == AuthState.REAUTHORIZING)
            null
        else
            ChatServiceUnauthorizedException()).let {
            if (it != null) {
                callback.onError(it)
            } else {
                chatChannel.socket?.let { socket ->
                    socket.emit(
                        "user:socket:subscription", JSONObject(
                            json.encodeToString(subscriptionRequest)
                        ),
                        SocketSubscriptionAck(
                            this,
                            callback,
                            callback
                        )
                    )
                }
            }
        }
    }

    override fun registerTypingStateListener(observer: OnUserForceDisconnectionObserver) {
        forceDisconnectionObservers.add(observer)
    }

    override fun registerMediaListener(observer: OnAuthenticationFailedObserver) {
        authFailedObservers.add(observer)
    }

    override fun fetchUser(chatToken: ChatToken, callback: ResultCallback<LoggedUser>) {
        this.chatToken = chatToken
        // The token is stored before the socket check. So even when there is no socket and the
        // callback is never invoked, later transports still send the new token in their header.
        // authState is not checked here.
        val socket = chatChannel.socket ?: return
        // The `as String` cast throws when getChannelId() returns any other type, and nothing is
        // sent in that case.
        socket.emit(
            "chat:token:update", JSONObject(
                json.encodeToString(
                    UpdateTokenRequest(chatToken.getChannelId() as String)
                )
            ),
            object : TimeoutAck(60000L) {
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

                    // Only decoding and the posting happen inside runCatching. The callbacks run
                    // later on the main looper, so an exception thrown there is not caught here.
                    kotlin.runCatching {
                        val response = json.decodeFromString<BaseResponse<UpdateTokenResponse>>(
                            args[0].toString()
                        )
                        if (response.getError() != null) {
                            runOnMainThread(
                                this@ChatService,
                                TokenUpdateFailure(this@ChatService, response.getError()!!, callback)
                            )
                        } else {
                            runOnMainThread(
                                this@ChatService,
                                TokenUpdateSuccess(this@ChatService, response.getData(), callback)
                            )
                        }
                    }.onFailure {
                        // When the exception has no message, this fallback text fills every
                        // message field of the synthetic ErrorResponse. Its code is "-1".
                        val message = it.message ?: "Failed to convert response from server"
                        runOnMainThread(
                            this@ChatService,
                            TokenUpdateFailure(
                                this@ChatService,
                                ErrorResponse(
                                    message,
                                    "",
                                    ErrorReason(
                                        message,
                                        "-1",
                                        message,
                                        message
                                    )
                                ),
                                callback
                            )
                        )
                    }
                }
            })
    }

    override fun registerGroupListener(observer: OnTokenExpiredObserver) {
        tokenExpiredObservers.add(observer)
    }

    override fun requestUserPresence(
        getMessagesDiffRequest: GetMessagesDiffRequest,
        callback: ResultCallback<GetMessagesDiffPaginatedResponse>
    ) {
        (if (authState == AuthState.AUTHORIZED || authState == AuthState.REAUTHORIZING)
            null
        else
            ChatServiceUnauthorizedException()).let {
            if (it != null) {
                callback.onError(it)
            } else {
                chatChannel.socket?.let { socket ->
                    socket.emit(
                        "channel:messages:diff", JSONObject(
                            json.encodeToString(getMessagesDiffRequest)
                        ),
                        MessagesDiffRequest(
                            this,
                            callback,
                            callback
                        )
                    )
                }
            }
        }
    }

    companion object {

        private class TokenUpdateSuccess(
            private val service: ChatService,
            private val clientResponse: UpdateTokenResponse?,
            private val callback: ResultCallback<LoggedUser>
        ) : () -> Unit {
            /**
             * clientResponse is ignored. Success reports the stored chatUser, so if chatUser is
             * null (for example after disconnect()), the callback is never invoked.
             */
            override fun invoke() {
                callback.onSuccess(
                    service.chatUser ?: return
                )
            }
        }

        private class TokenUpdateFailure(
            private val service: ChatService,
            private val error: ErrorResponse,
            private val callback: ResultCallback<LoggedUser>
        ) : () -> Unit {
            override fun invoke() {
                // Only the message of the ErrorResponse reaches the caller. The code and the
                // reason are dropped.
                callback.onError(Throwable(error.getMessage()))
            }
        }

        /**
         * Fields are read directly from the JSONObject. getString and getBoolean throw
         * JSONException when a key is missing or has the wrong type, and that happens inside the
         * posted action on the main looper, not in onError.
         */
        class TypingResponseLogger(service: ChatService) :
            EventConsumer<TypingResponse>(service) {
            override fun onEvent(
                service: ChatService,
                inputData: Pair<String, JSONObject>
            ) {
                runOnMainThread(service) {
                    for (observer in service.userTypingObservers) {
                        observer.onUserTyping(
                            inputData.second.getString("channel_id"),
                            inputData.second.getBoolean("is_typing")
                        )
                    }
                }
            }

            override fun onError(it: Throwable) {

            }

        }

        /**
         * The payload is decoded once per observer inside the loop. With zero observers nothing is
         * decoded, so a malformed event goes unnoticed. With several observers, a decode failure
         * throws before any of them is notified. The event consumers below follow the same
         * pattern.
         */
        class OtoAddedParseErrorLogger(service: ChatService) :
            EventConsumer<OneToOneChannelAddedEvent>(service) {
            override fun onEvent(
                service: ChatService,
                inputData: Pair<String, JSONObject>
            ) {
                runOnMainThread(service) {
                    for (observer in service.channelAddedObservers) {
                        observer.onChannelAdded(
                            json.decodeFromString(
                                OneToOneChannelAddedEvent.serializer(),
                                inputData.second.toString()
                            ).getChannel()
                        )
                    }
                }
            }

            override fun onError(it: Throwable) {

            }
        }

        /**
         * The same callback is passed to the base class and as callback2. notifyResult reports
         * success only through callback2.
         */
        class MessagesDiffRequest(
            service: ChatService,
            callback: ResultCallback<GetMessagesDiffPaginatedResponse>,
            private val callback2: ResultCallback<GetMessagesDiffPaginatedResponse>
        ) : CallbackedAck<GetMessagesDiffPaginatedResponse>(callback, service) {
            override fun notifyResult(result: GetMessagesDiffPaginatedResponse) {
                callback2.onSuccess(result)
            }
        }

        class GetMessagesRequestAck(
            service: ChatService,
            callback: ResultCallback<GetMessagesListPaginatedResponse>,
            private val callback2: ResultCallback<GetMessagesListPaginatedResponse>
        ) : CallbackedAck<GetMessagesListPaginatedResponse>(callback, service) {
            override fun notifyResult(result: GetMessagesListPaginatedResponse) {
                callback2.onSuccess(result)
            }
        }

        /**
         * The server result string is ignored. Observers and the caller both get the channelId
         * from the request, and observers are notified before the caller.
         */
        class DeleteChannelRequestAck(
            private val service: ChatService,
            callback: ResultCallback<String>,
            private val request: DeleteChannelRequest,
            private val callback2: ResultCallback<String>
        ) : CallbackedAck<String>(callback, service) {
            override fun notifyResult(result: String) {
                service.channelRemovedObservers.forEach {
                    it.onChannelRemoved(request.channelId)
                }
                callback2.onSuccess(request.channelId)
            }
        }

        class ChannelAddRequestAck(
            service: ChatService,
            callback: ResultCallback<ChatChannel>,
            private val callback2: ResultCallback<ChatChannel>
        ) : CallbackedAck<ChatChannel>(callback, service) {
            override fun notifyResult(result: ChatChannel) {
                callback2.onSuccess(result)
            }
        }

        class ChannelDetailsRequest :
            CallbackedAck<ChatChannel> {
            private val callback2: ResultCallback<ChatChannel>

            constructor(
                service: ChatService,
                callback: ResultCallback<ChatChannel>,
                callback2: ResultCallback<ChatChannel>
            ) : super(callback, service) {
                this.callback2 = callback2
            }

            override fun notifyResult(result: ChatChannel) {
                callback2.onSuccess(result)
            }
        }

        /**
         * Observers get the ids from the request, not from the returned channel, and are notified
         * before the caller receives the server channel.
         */
        class UpdateLastReadMessageAck(
            private val service: ChatService,
            callback: ResultCallback<ChatChannel>,
            private val request: UpdateLastReadMessageRequest,
            private val callback2: ResultCallback<ChatChannel>
        ) : CallbackedAck<ChatChannel>(callback, service) {
            override fun notifyResult(result: ChatChannel) {
                for (observer in service.lastMessageReadObservers) {
                    observer.onLastMessageRead(
                        request.channelId, request.userId, request.lastReadMessageId
                    )
                }
                callback2.onSuccess(result)
            }
        }

        class PaginatedChannelsRequest(
            service: ChatService,
            callback: ResultCallback<GetChannelsPaginatedResponse>,
            private val callback2: ResultCallback<GetChannelsPaginatedResponse>
        ) : CallbackedAck<GetChannelsPaginatedResponse>(callback, service) {
            override fun notifyResult(result: GetChannelsPaginatedResponse) {
                callback2.onSuccess(result)
            }
        }

        /**
         * Observers get the request's channelId together with the message the server returned,
         * before the caller's onSuccess.
         */
        class SendMessageRequestAck(
            private val service: ChatService,
            callback: ResultCallback<Message>,
            private val request: SendMessageRequest,
            private val callback2: ResultCallback<Message>
        ) : CallbackedAck<Message>(callback, service) {
            override fun notifyResult(result: Message) {
                for (observer in service.messageAddedObservers) {
                    observer.onMessageAdded(
                        request.channelId, result
                    )
                }
                callback2.onSuccess(result)
            }
        }

        class SendTypingRequestAck(
            service: ChatService,
            callback: ResultCallback<EmptyResponse>,
            private val callback2: ResultCallback<EmptyResponse>
        ) : CallbackedAck<EmptyResponse>(callback, service) {
            override fun notifyResult(result: EmptyResponse) {
                callback2.onSuccess(result)
            }
        }

        class SocketSubscriptionAck(
            service: ChatService,
            callback: ResultCallback<List<UserPresenceEvent>>,
            private val callback2: ResultCallback<List<UserPresenceEvent>>
        ) : CallbackedAck<List<UserPresenceEvent>>(callback, service) {
            override fun notifyResult(result: List<UserPresenceEvent>) {
                callback2.onSuccess(result)
            }
        }

        // Adds the chat token header to every request of a newly created transport
        @Suppress("UNCHECKED_CAST")
        private fun onTransportCreated(service: ChatService, args: Array<out Any?>) {
            (args[0] as Transport).on("requestHeaders") { headerArgs ->
                val token = service.chatToken ?: return@on
                // The token is read each time headers are built, so the latest value from
                // fetchUser or fetchUserProfile is used. With no token the headers are left
                // untouched, and any existing "token" entry is replaced. The value is
                // getChannelId().toString(), unlike the String cast used in fetchUser.
                val headers = headerArgs[0] as TreeMap<String, List<String>>
                headers["token"] = listOf(token.getChannelId().toString())
            }
        }

        class ForceDisconnectLogger(service: ChatService) :
            EventConsumer<UserForceDisconnectionEvent>(service) {
            override fun onEvent(
                service: ChatService,
                inputData: Pair<String, JSONObject>
            ) {
                runOnMainThread(service) {
                    for (observer in service.forceDisconnectionObservers) {
                        observer.onUserForceDisconnection(
                            json.decodeFromString(
                                UserForceDisconnectionEvent.serializer(),
                                inputData.second.toString()
                            )
                        )
                    }
                }
            }

            override fun onError(it: Throwable) {

            }
        }

        class UserPresenceHandler(service: ChatService) :
            EventConsumer<UserPresenceEvent>(service) {
            override fun onEvent(
                service: ChatService,
                inputData: Pair<String, JSONObject>
            ) {
                runOnMainThread(service) {
                    for (observer in service.userPresenceObservers) {
                        observer.onUserPresence(
                            json.decodeFromString(
                                UserPresenceEvent.serializer(),
                                inputData.second.toString()
                            )
                        )
                    }
                }
            }

            override fun onError(it: Throwable) {

            }

        }

        class ChannelLeftLogger(service: ChatService) :
            EventConsumer<UserChannelLeftEvent>(service) {
            override fun onEvent(
                service: ChatService,
                inputData: Pair<String, JSONObject>
            ) {
                runOnMainThread(service) {
                    for (observer in service.userLeftObservers) {
                        observer.onUserLeft(
                            json.decodeFromString(
                                UserChannelLeftEvent.serializer(),
                                inputData.second.toString()
                            ).getChannelId()
                        )
                    }
                }
            }

            override fun onError(it: Throwable) {

            }
        }

        class ChannelJoinedLogger(service: ChatService) :
            EventConsumer<UserChannelJoinedEvent>(service) {
            override fun onEvent(
                service: ChatService,
                inputData: Pair<String, JSONObject>
            ) {
                runOnMainThread(service) {
                    for (observer in service.userJoinedObservers) {
                        observer.onUserJoined(
                            json.decodeFromString(
                                UserChannelJoinedEvent.serializer(),
                                inputData.second.toString()
                            ).getChannelId()
                        )
                    }
                }
            }

            override fun onError(it: Throwable) {}
        }

        class TokenExpiredParseError(service: ChatService) :
            EventConsumer<TokenExpiredEvent>(service) {
            override fun onEvent(
                service: ChatService,
                inputData: Pair<String, JSONObject>
            ) {
                runOnMainThread(service) {
                    for (observer in service.tokenExpiredObservers) {
                        observer.onTokenExpired(
                            json.decodeFromString(
                                TokenExpiredEvent.serializer(),
                                inputData.second.toString()
                            )
                        )
                    }
                }
            }

            override fun onError(it: Throwable) {

            }
        }

        class TokenExpiryParseError(service: ChatService) :
            EventConsumer<TokenAboutToExpireEvent>(service) {
            override fun onEvent(
                service: ChatService,
                inputData: Pair<String, JSONObject>
            ) {
                runOnMainThread(service) {
                    for (observer in service.tokenAboutToExpireObservers) {
                        observer.onTokenAboutToExpire(
                            json.decodeFromString(
                                TokenAboutToExpireEvent.serializer(),
                                inputData.second.toString()
                            )
                        )
                    }
                }
            }

            override fun onError(it: Throwable) {

            }
        }

        class LastReadParseError(service: ChatService) :
            EventConsumer<LastMessageReadEvent>(service) {
            override fun onEvent(
                service: ChatService,
                inputData: Pair<String, JSONObject>
            ) {
                // Decoding happens inside the loop, once per observer, as in the other consumers.
                runOnMainThread(service) {
                    for (observer in service.lastMessageReadObservers) {
                        json.decodeFromString(
                            LastMessageReadEvent.serializer(),
                            inputData.second.toString()
                        ).let { lastRead ->
                            observer.onLastMessageRead(
                                lastRead.getChannelId(),
                                lastRead.getUser(),
                                lastRead.getMessageId()
                            )
                        }
                    }
                }
            }

            override fun onError(it: Throwable) {

            }
        }

        class MessageRemovedParseErrorLogger(service: ChatService) :
            EventConsumer<MessageRemovedEvent>(service) {
            override fun onEvent(
                service: ChatService,
                inputData: Pair<String, JSONObject>
            ) {
                runOnMainThread(service) {
                    for (observer in service.messageRemovedObservers) {
                        observer.onMessageRemoved(
                            json.decodeFromString(
                                MessageRemovedEvent.serializer(),
                                inputData.second.toString()
                            ).getMessageId()
                        )
                    }
                }
            }

            override fun onError(it: Throwable) {

            }
        }

        class MessageUpdatedParseErrorLogger(service: ChatService) :
            EventConsumer<MessageUpdatedEvent>(service) {
            override fun onEvent(
                service: ChatService,
                inputData: Pair<String, JSONObject>
            ) {
                runOnMainThread(service) {
                    for (observer in service.messageUpdatedObservers) {
                        observer.onMessageUpdated(
                            json.decodeFromString(
                                MessageUpdatedEvent.serializer(),
                                inputData.second.toString()
                            ).getMessage()
                        )
                    }
                }
            }

            override fun onError(it: Throwable) {

            }
        }

        class MessageAddedParseErrorLogger(service: ChatService) :
            EventConsumer<MessageAddedEvent>(service) {
            override fun onEvent(
                service: ChatService,
                inputData: Pair<String, JSONObject>
            ) {
                runOnMainThread(service) {
                    // The channel id and message both come from the decoded event, so observers
                    // see the server's view. SendMessageRequestAck instead pairs the request's
                    // channel id with the returned message.
                    for (observer in service.messageAddedObservers) {
                        json.decodeFromString(
                            MessageAddedEvent.serializer(),
                            inputData.second.toString()
                        ).let { event ->
                            observer.onMessageAdded(event.getChannelId(), event.getMessage())
                        }
                    }
                }
            }

            override fun onError(it: Throwable) {

            }

        }

        class UserChannelRemovedParseErrorLogger(service: ChatService) :
            EventConsumer<UserChannelRemovedEvent>(service) {
            override fun onEvent(
                service: ChatService,
                inputData: Pair<String, JSONObject>
            ) {
                runOnMainThread(service) {
                    for (observer in service.channelRemovedObservers) {
                        // Removal pushed by the server reaches the same observers that
                        // DeleteChannelRequestAck notifies after a local delete.
                        observer.onChannelRemoved(
                            json.decodeFromString(
                                UserChannelRemovedEvent.serializer(),
                                inputData.second.toString()
                            ).getChannelId()
                        )
                    }
                }
            }

            override fun onError(it: Throwable) {

            }
        }

        /**
         * The failure payload is decoded straight into ErrorReason, with no BaseResponse wrapper.
         * Unlike the event consumers below, both auth consumers call the handler directly rather
         * than posting through runOnMainThread.
         */
        class ChatAuthConsumer(service: ChatService) :
            EventConsumer<ErrorReason>(service) {
            override fun onEvent(
                service: ChatService,
                response: Pair<String, JSONObject>
            ) {
                onAuthenticationError(
                    service,
                    json.decodeFromString(
                        ErrorReason.serializer(),
                        response.second.toString()
                    )
                )
            }

            override fun onError(it: Throwable) {

            }

        }

        /**
         * The success payload is wrapped in BaseResponse. A missing data field gives a null user,
         * which takes the error path in onAuthenticationResult.
         */
        class AuthTokenConsumer(service: ChatService) :
            EventConsumer<BaseResponse<LoggedUser>>(service) {
            override fun onEvent(
                service: ChatService,
                response: Pair<String, JSONObject>
            ) {
                onAuthenticationResult(
                    service,
                    json.decodeFromString(
                        BaseResponse.serializer(
                            LoggedUser.serializer()
                        ),
                        response.second.toString()
                    ).getData()
                )
            }

            override fun onError(it: Throwable) {

            }
        }

        /**
         * This posts the action and returns the post result. Every caller here ignores that
         * result, so a failed post silently drops the event.
         */
        fun runOnMainThread(service: ChatService, action: () -> Unit): Boolean {
            return service.mainHandler.post {
                action()
            }
        }

        /**
         * A null user is reported as an error and leaves authState and connectCallback unchanged,
         * so a later auth event can still complete the same callback. A non-null user completes it
         * once and then clears it.
         */
        fun onAuthenticationResult(service: ChatService, chatUser: LoggedUser?) {
            service.configuration.logger?.debug(
                "PrivatorChatService",
                "Authentication successful ${service.chatUser}"
            )
            if (chatUser == null) {
                service.configuration.logger?.error(
                    "PrivatorChatService",
                    "Unable to connect to chat service"
                )
                service.connectCallback?.onError(Throwable("Unable to connect to chat service"))
            } else {
                // authState is set before the callback runs, so requests made from inside
                // onSuccess pass the AUTHORIZED check.
                service.authState = AuthState.AUTHORIZED
                service.chatUser = chatUser
                service.configuration.logger?.debug("PrivatorChatService", "$chatUser")
                service.connectCallback?.onSuccess(chatUser)
                service.connectCallback = null
            }
        }

        fun onAuthenticationError(service: ChatService, errorReason: ErrorReason) {
            service.configuration.logger?.error(
                "PrivatorChatService",
                "Unable to connect to chat service | ${errorReason.getMessage()}"
            )
            // Only the known codes below map to typed exceptions. For those, the callback gets the
            // typed exception and the method returns early, so the service stays connected. Any
            // other code, including an unknown one, gets a plain Throwable carrying the server
            // message and then a full disconnect.
            when (errorReason.getCode()) {
                "-99" -> WrongResponseTypeException()

                "001" -> SocketAuthException()

                "002" -> TokenExpiredException()

                "003" -> PayloadMissingException()

                "004" -> TokenDecodeException()

                "005" -> UserAliasMissingException()

                "006" -> UserAliasMismatchException()

                "007" -> UnauthorizedUserException()

                else -> null
            }?.let {
                // connectCallback is not cleared here, so a later success or error can still reach
                // the same callback.
                service.connectCallback?.onError(it)
                return
            }
            service.connectCallback?.onError(Throwable(errorReason.getMessage()))
            // This runs after the callback because disconnect() sets connectCallback to null.
            // Swapping the two lines would drop the error.
            service.disconnect()
        }
    }

}
