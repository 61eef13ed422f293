package chat.service

import app.callback.ActionHandler
import app.callback.CloseHandler
import app.callback.OnTokenExpiredObserver
import app.callback.SessionHandler
import app.chat.model.ChatChannel
import app.chat.model.LoggedUser
import app.chat.request2.UpdateLastReadMessageRequest
import z8.JsonConverter as JsonConfig
import chat.response.BaseResponse
import chat.response.EmptyResponse
import chat.response.ErrorReason
import chat.response.ErrorResponse
import chat.response.TimeoutErrorResponse
import chat.response.TokenAboutToExpireEvent
import chat.response.UpdateTokenResponse
import chat.response.UserPresenceEvent
import chat.response.UserTypingEvent
import kotlinx.serialization.decodeFromString
import app.ack.AckTimeoutError
import app.ack.TimeoutAck
import socket.connection.SocketObserver

/**
 * This class represents the chat service and its events notifier system.
 */
class ChatService {

    class ConnectionStateListener : SocketObserver {

        override fun onConnecting() {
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

        override fun onFailure() {
            val state = ConnectionState.DISCONNECTED
            doNothing()
        }
    }

    /**
     * Ack for an add-channel request. It waits up to 60000 ms (60 seconds) for the server's reply,
     * and every outcome reaches the caller through the chat dispatcher's main thread.
     */
    class AddChannelAck internal constructor(
        private val chatService: ChatService,
        private val onFailure: ResultCallback<ChatChannel>,
        private val onSuccess: ResultCallback<ChatChannel>,
    ) :
        TimeoutAck(60000L) {
        override fun onSuccess(vararg args: Any) {
            // On a timeout the caller's onFailure gets a TimeoutErrorResponse.
            if (args.firstOrNull() is AckTimeoutError) {
                val j_ = TimeoutErrorResponse()
                chatService.configuration.chatDispatcher.runOnMainThread(
                    AddChannelFailure(
                        chatService,
                        j_,
                        onFailure
                    )
                )
            }
            // The first argument is read as the server's JSON reply. A missing argument or a
            // decode error throws inside runCatching and is routed to the onFailure branch below.
            runCatching {
                val s = args[0].toString()
                JsonConfig
                    .json
                    .decodeFromString<BaseResponse<ChatChannel>>(s)
                    .also { b_ ->
                        chatService.configuration.chatDispatcher.runOnMainThread(
                            b_.error?.let {
                                // A non-null error wins over data, even if the reply also carries
                                // a channel.
                                AddChannelFailure(chatService, it, onFailure)

                            } ?: AddChannelSuccess(b_.data, chatService, onSuccess)
                        )
                    }
            }.onFailure {
                // A decode failure is wrapped in an ErrorResponse so callers see one error shape.
                // The throwable's message fills description, detail, title and code, and status is
                // "-1". When the throwable has no message, the fixed text is used instead.
                val message = it.message ?: "Failed to convert response from server"
                val e_ = ErrorResponse(
                    statusDescription = message,
                    status = "",
                    error = ErrorReason(detail = message, status = "-1", title = message, code = message)
                )
                chatService.configuration.chatDispatcher.runOnMainThread(
                    AddChannelFailure(
                        chatService,
                        e_,
                        onFailure
                    )
                )
            }
        }
    }

    /**
     * Ack for advancing the last-read message. It uses the same 60-second timeout and the same
     * error, decode and main-thread rules as AddChannelAck. The request is kept only so the
     * success log can name its messageId.
     */
    class ReadConsumptionAck internal constructor(
        private val chatService: ChatService,
        private val onFailure: ResultCallback<ChatChannel>,
        private val request: UpdateLastReadMessageRequest,
        private val onSuccess: ResultCallback<ChatChannel>,
    ) :
        TimeoutAck(60000L) {
        override fun onSuccess(vararg args: Any) {
            if (args.firstOrNull() is AckTimeoutError) {
                val j_ = TimeoutErrorResponse()
                chatService.configuration.chatDispatcher.runOnMainThread(
                    ReadConsumptionFailure(
                        chatService,
                        j_,
                        onFailure
                    )
                )
            }
            runCatching {
                val s = args[0].toString()
                JsonConfig
                        .json
                        .decodeFromString<BaseResponse<ChatChannel>>(s)
                        .also { b_ ->
                            chatService.configuration.chatDispatcher.runOnMainThread(
                                b_.error?.let {
                                    ReadConsumptionFailure(chatService, it, onFailure)
                                } ?: ReadConsumptionSuccess(chatService, request, onSuccess, b_.data)
                            )
                        }
            }.onFailure {
                val message = it.message ?: "Failed to convert response from server"
                val e_ = ErrorResponse(
                    statusDescription = message,
                    status = "",
                    error = ErrorReason(detail = message, status = "-1", title = message, code = message)
                )
                chatService.configuration.chatDispatcher.runOnMainThread(
                    ReadConsumptionFailure(
                        chatService,
                        e_,
                        onFailure
                    )
                )
            }
        }
    }

    /**
     * Ack for a typing event. Timeout, error precedence and decode-failure handling match
     * AddChannelAck. The payload on success is an EmptyResponse.
     */
    class TypingAck(
            private val chatService: ChatService,
            private val onFailure: ResultCallback<EmptyResponse>,
            private val onSuccess: ResultCallback<EmptyResponse>,
    ) :
        TimeoutAck(60000L) {
        override fun onSuccess(vararg args: Any) {
            if (args.firstOrNull() is AckTimeoutError) {
                val j_ = TimeoutErrorResponse()
                chatService.configuration.chatDispatcher.runOnMainThread(
                        TypingFailure(
                                chatService,
                                j_,
                                onFailure
                        )
                )
            }
            runCatching {
                val s = args[0].toString()
                JsonConfig
                    .json
                    .decodeFromString<BaseResponse<EmptyResponse>>(s)
                    .also { b_ ->
                        chatService.configuration.chatDispatcher.runOnMainThread(
                            b_.error?.let {
                                TypingFailure(chatService, it, onFailure)
                            } ?: TypingSuccess(chatService, onSuccess, b_.data)
                        )
                    }
            }.onFailure {
                val message = it.message ?: "Failed to convert response from server"
                val e_ = ErrorResponse(
                    statusDescription = message,
                    status = "",
                    error = ErrorReason(detail = message, status = "-1", title = message, code = message)
                )
                chatService.configuration.chatDispatcher.runOnMainThread(
                    TypingFailure(
                        chatService,
                        e_,
                        onFailure
                    )
                )
            }
        }
    }

    /**
     * Shared parsing for socket event handlers. The parse errors are only logged through
     * onErrorParse and never thrown.
     */
    internal companion object {
        /**
         * Parses the first socket argument as [P] and hands it to [onParsed].
         * Any failure, including an empty argument list, is reported to [onErrorParse].
         */
        inline fun <reified P : Any> parseListeners(
            data: Array<Any>,
            onErrorParse: ((String) -> Unit)? = null,
            onParsed: (P) -> Unit
        ) {
            runCatching {
                if (data.isEmpty()) throw Throwable("Response - Server unexpectedly nullable arguments received")

                // Both branches dispatch on the runtime class of P, which the reified parameter
                // makes available.
                val result = if (data.isEmpty()) null else when (P::class.java) {
                    // A String target receives the raw first argument as text, without JSON
                    // decoding. For example, an argument {"a":1} arrives as that literal string.
                    String::class.java -> "${data[0]}" as P
                    else -> JsonConfig.json.decodeFromString<P>(data[0].toString())
                }

                onParsed(result as P)
            }.onFailure {
                // When onErrorParse is null, parse failures are dropped.
                onErrorParse?.invoke(it.message ?: "Failed to convert response from server")
            }
        }
    }

    /**
     * Socket handler for last-read updates. It decodes the first argument as a ChatChannel and
     * passes it to every ActionHandler in lastMessageReadObservers.
     */
    internal class ChannelEventHandler(
        private val listener: ((String) -> Unit)?,
        private val chatService: ChatService
    ) : (Array<Any>) -> Unit by ({ args: Array<Any> ->
        parseListeners<ChatChannel>(
            args,
            onErrorParse = listener
        ) {
            chatService.lastMessageReadObservers.notifyObservers(NotifyChannelListener(it))
        }
    })

    /**
     * Each notifier below is a function object that carries one payload. notifyObservers applies
     * it to the registered handlers.
     */
    internal class SubscriptionNotifier(private val event: UserTypingEvent) :
        (CloseHandler) -> Unit by({ it.onClose(event) })

    internal class NotifyChannelListener(private val channel: ChatChannel) :
        (ActionHandler) -> Unit by({ it.onAction(channel) })

    /**
     * This notifier is a singleton because it carries no payload.
     */
    internal object DisconnectListenerNotifier :
        (OnTokenExpiredObserver) -> Unit by({ it.onTokenExpired() })

    /**
     * Ack for a presence subscription. The reply data is a list of UserPresenceEvent, and the
     * rules match AddChannelAck.
     */
    class SubscribeAck internal constructor(
        private val chatService: ChatService,
        private val onFailure: ResultCallback<List<UserPresenceEvent>>,
        private val onSuccess: ResultCallback<List<UserPresenceEvent>>,
    ) :
        TimeoutAck(60000L) {
        override fun onSuccess(vararg args: Any) {
            if (args.firstOrNull() is AckTimeoutError) {
                val j_ = TimeoutErrorResponse()
                chatService.configuration.chatDispatcher.runOnMainThread(
                    SubscribeFailure(
                        chatService,
                        j_,
                        onFailure
                    )
                )
            }
            runCatching {
                val s = args[0].toString()
                JsonConfig
                    .json
                    .decodeFromString<BaseResponse<List<UserPresenceEvent>>>(s)
                    .also { b_ ->
                        chatService.configuration.chatDispatcher.runOnMainThread(
                            b_.error?.let {
                                SubscribeFailure(chatService, it, onFailure)
                            } ?: SubscribeSuccess(chatService, onSuccess, b_.data)
                        )
                    }
            }.onFailure {
                val message = it.message ?: "Failed to convert response from server"
                val e_ = ErrorResponse(
                    statusDescription = message,
                    status = "",
                    error = ErrorReason(detail = message, status = "-1", title = message, code = message)
                )
                chatService.configuration.chatDispatcher.runOnMainThread(
                    SubscribeFailure(
                        chatService,
                        e_,
                        onFailure
                    )
                )
            }
        }
    }

    /**
     * Passes one TokenAboutToExpireEvent to a SessionHandler.
     */
    internal class TokenExpiryNotifier(private val tokenEvent: TokenAboutToExpireEvent) :
        (SessionHandler) -> Unit by({ it.onSession(tokenEvent) })

    /**
     * This must be assigned before any ack, handler or result class runs. They all read the logger
     * and dispatcher through it, and reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var configuration: Configuration

    private val lastMessageReadObservers = Observer<ActionHandler>()

    private val tokenAboutToExpireObservers = Observer<SessionHandler>()

    /**
     * Result classes are posted to chatDispatcher.runOnMainThread, so the callbacks in them run on
     * the main thread.
     */
    internal class AddChannelSuccess(
        private val channel: ChatChannel?,
        private val chatService: ChatService,
        private val callback: ResultCallback<ChatChannel>
    ) : () -> Unit by({
        // A reply with no error but a null channel is still reported through onError.
        channel?.let {
            chatService.configuration.logger?.debug("AcmeChatService", "channel added successfully $channel")
            callback.onSuccess(it)
        } ?: run {
            chatService.configuration.logger?.error("AcmeChatService", "Unable to add channel")
            callback.onError(Throwable("Unable to add channel"))
        }
    })

    /**
     * The caller gets a Throwable that carries the ErrorResponse's message, and the full response
     * is written only to the log.
     */
    internal class AddChannelFailure(
        private val chatService: ChatService,
        private val error: ErrorResponse,
        private val callback: ResultCallback<ChatChannel>
    ) : () -> Unit by({
        chatService.configuration.logger?.error("AcmeChatService", "Unable to add channel | $error")
        callback.onError(Throwable(error.message))
    })

    /**
     * The channel parameter is the channel returned by the server, not the request. The request is
     * used only for logging.
     */
    internal class ReadConsumptionSuccess(
        private val chatService: ChatService,
        private val response: UpdateLastReadMessageRequest,
        private val callback: ResultCallback<ChatChannel>,
        private val channel: ChatChannel
    ) : () -> Unit by({
        chatService.configuration.logger?.debug("AcmeChatService", "Updated message successfully ${response.messageId}")
        callback.onSuccess(channel)
    })

    internal class ReadConsumptionFailure(
        private val chatService: ChatService,
        private val error: ErrorResponse,
        private val callback: ResultCallback<ChatChannel>
    ) : () -> Unit by({
        chatService.configuration.logger?.error("AcmeChatService", "Unable to advance read consumption | $error")
        callback.onError(Throwable(error.message))
    })

    internal class TypingSuccess(
            private val chatService: ChatService,
            private val callback: ResultCallback<EmptyResponse>,
            private val message: EmptyResponse
    ) : () -> Unit by({
        chatService.configuration.logger?.debug("AcmeChatService", "Typing event sent successfully")
        callback.onSuccess(message)
    })

    internal class TypingFailure(
            private val chatService: ChatService,
            private val error: ErrorResponse,
            private val callback: ResultCallback<EmptyResponse>
    ) : () -> Unit by({
        chatService.configuration.logger?.error("AcmeChatService", "Unable to send typing message | $error")
        callback.onError(Throwable(error.message))
    })

    internal class SubscribeSuccess(
            private val chatService: ChatService,
        private val callback: ResultCallback<List<UserPresenceEvent>>,
        private val channels: List<UserPresenceEvent>
    ) : () -> Unit by({
        chatService.configuration.logger?.debug("AcmeChatService", "Subscription request sent successfully")
        callback.onSuccess(channels)
    })

    internal class SubscribeFailure(
            private val chatService: ChatService,
            private val error: ErrorResponse,
            private val callback: ResultCallback<List<UserPresenceEvent>>
    ) : () -> Unit by({
        chatService.configuration.logger?.error("AcmeChatService", "Unable to send subscription request | $error")
        callback.onError(Throwable(error.message))
    })

    /**
     * These log-only error sinks are passed as onErrorParse. Each log line names the socket event
     * that failed to parse.
     */
    internal class AuthSuccessParseError(private val chatService: ChatService) : (String) -> Unit by ({

        chatService.configuration.logger?.error("AcmeChatService", "chat:auth:succeeded Unable to parse response: $it")

    })

    internal class TokenExpiredParseError(private val chatService: ChatService) : (String) -> Unit by ({ errorMessage ->

        chatService.configuration.logger?.error("AcmeChatService", "chat:token:expired Unable to parse response: $errorMessage")

    })

    internal class LastReadParseError(private val chatService: ChatService) : (String) -> Unit by ({

        chatService.configuration.logger?.error("AcmeChatService", "channel:message:updated_last_read Unable to parse response: $it")

    })

    internal class TokenExpiryParseError(private val chatService: ChatService) : (String) -> Unit by ({

        chatService.configuration.logger?.error("AcmeChatService", "chat:token:is_about_to_expire Unable to parse response: $it")

    })

    /**
     * Socket handler for token-expiry warnings. It decodes a TokenAboutToExpireEvent and passes it
     * to every SessionHandler in tokenAboutToExpireObservers.
     */
    internal class TokenExpiryHandler(
        private val listener: ((String) -> Unit)?,
        private val chatService: ChatService
    ) : (Array<Any>) -> Unit by({ args: Array<Any> ->
        parseListeners<TokenAboutToExpireEvent>(
            args,
            onErrorParse = listener
        ) {
            chatService.tokenAboutToExpireObservers.notifyObservers(TokenExpiryNotifier(it))
        }
    })

    /**
     * The caller's onError receives a Throwable that carries the ErrorResponse's message.
     */
    internal class TokenUpdateFailure(
        private val chatService: ChatService,
        private val error: ErrorResponse,
        private val callback: ResultCallback<LoggedUser>
    ) : () -> Unit by({
        chatService.configuration.logger?.error("AcmeChatService", "token updated successfully for user: $error")
        callback.onError(Throwable(error.message))
    })

    /**
     * Only the user from UpdateTokenResponse is handed to the caller, and the whole response goes
     * to the debug log.
     */
    internal class TokenUpdateSuccess(
        private val chatService: ChatService,
        private val response: UpdateTokenResponse,
        private val callback: ResultCallback<LoggedUser>
    ) : () -> Unit by({
        chatService.configuration.logger?.debug("AcmeChatService", "token updated successfully for user: $response")
        callback.onSuccess(response.user)
    })

}
