package chat.service

import app.ack.AckTimeoutError
import app.ack.TimeoutAck
import app.callback.ConfigHandler
import app.callback.MessageHandler
import app.callback.OptionHandler
import app.callback.StateHandler
import app.callback.ToggleHandler
import app.callback.ViewHandler
import app.chat.model.ChatChannel
import app.chat.model.LoggedUser
import app.chat.model.Message
import app.chat.request2.SendMessageRequest
import z8.JsonConverter as JsonConfig
import chat.response.AuthenticationErrorEvent
import chat.response.BaseResponse
import chat.response.ErrorReason
import chat.response.ErrorResponse
import chat.response.ForceDisconnectEvent
import chat.response.TimeoutErrorResponse
import kotlinx.serialization.decodeFromString

class ChatService {
    /**
     * Logs the error response, then reports it to listener as a Throwable carrying getMessage().
     */
    private class SendMessageFailureCallback(
        private val chatChannel: ChatService,
        private val response: ErrorResponse,
        private val listener: ResultCallback<Message>
    ) : () -> Unit {
        override fun invoke() {
            chatChannel.configuration.logger?.error(tag = "NimbusChatService", message = "Unable to send message | $response")
            listener.onError(Throwable(response.getMessage()))
        }
    }

    /**
     * Carries the raw string from StringResponseHandler to MessageHandler.onMessage.
     */
    private class StringEventNotifier(private val event: String) : Function1<MessageHandler, Unit> {
        override fun invoke(handler: MessageHandler) {
            handler.onMessage(event)
        }
    }

    /**
     * Logs unparsed text under the fixed tag, prefixed with the event name so the failing event
     * can be identified. The other ParseErrorLogger classes follow the same pattern.
     */
    private class UserChannelRemovedParseErrorLogger(private val chatChannel: ChatService) :
        Function1<String, Unit> {
        override fun invoke(remove: String) {
            chatChannel.configuration.logger?.error(tag = "NimbusChatService", message = "user:channel:removed Unable to parse response: $remove")
        }
    }

    private class UserEventNotifier(private val event: LoggedUser) : Function1<ConfigHandler, Unit> {
        override fun invoke(handler: ConfigHandler) {
            handler.onConfig(event)
        }
    }

    /**
     * Carries an added channel to StateHandler.onState.
     */
    private class ChannelNotifier(private val event: ChatChannel) : Function1<StateHandler, Unit> {
        override fun invoke(handler: StateHandler) {
            handler.onState(event)
        }
    }

    internal class StringResponseHandler(
        private val errorCallback: ((String) -> Unit)?,
        private val chatChannel: ChatService
    ) : Function1<Array<Any?>, Unit> {
        /**
         * An empty argument array is turned into an error message. Unlike the JSON handlers, a
         * null first argument is not rejected here: Any?.toString() yields the text "null", which
         * is passed on as the event.
         */
        override fun invoke(value: Array<Any?>) {
            try {
                if (value.isEmpty()) {
                    throw Throwable(message = "Response - Server unexpectedly nullable arguments received")
                }
                val response = value[0].toString()
                chatChannel.channelRemovedObservers.add(StringEventNotifier(response))
            } catch (error: Throwable) {
                (error.message ?: "Failed to convert response from server").run {
                    errorCallback?.invoke(this)
                }
            }
        }
    }

    internal class MessageAddedResponseHandler(
        private val errorCallback: ((String) -> Unit)?,
        private val chatChannel: ChatService
    ) : Function1<Array<Any?>, Unit> {
        /**
         * The shared pattern: an empty array throws with a fixed message, and a null first element
         * throws NullPointerException through !!. Both, along with any decode failure, end up in
         * the catch. If the exception has no message, the fallback text is used. When
         * errorCallback is null, the failure is dropped silently.
         */
        override fun invoke(value: Array<Any?>) {
            try {
                if (value.isEmpty()) {
                    throw Throwable(message = "Response - Server unexpectedly nullable arguments received")
                }
                val response = JsonConfig.json.decodeFromString<Message>(value[0]!!.toString())
                chatChannel.messageAddedObservers.add(MessageAddedNotifier(response))
            } catch (error: Throwable) {
                (error.message ?: "Failed to convert response from server").run {
                    errorCallback?.invoke(this)
                }
            }
        }
    }

    internal class MessageUpdatedResponseHandler(
        private val errorCallback: ((String) -> Unit)?,
        private val chatChannel: ChatService
    ) : Function1<Array<Any?>, Unit> {
        /**
         * Same flow as MessageAddedResponseHandler, but the decoded Message is wrapped for
         * messageUpdatedObservers.
         */
        override fun invoke(value: Array<Any?>) {
            try {
                if (value.isEmpty()) {
                    throw Throwable(message = "Response - Server unexpectedly nullable arguments received")
                }
                val response = JsonConfig.json.decodeFromString<Message>(value[0]!!.toString())
                chatChannel.messageUpdatedObservers.add(MessageNotifier(response))
            } catch (error: Throwable) {
                (error.message ?: "Failed to convert response from server").run {
                    errorCallback?.invoke(this)
                }
            }
        }
    }

    internal class MessageRemovedResponseHandler(
        private val errorCallback: ((String) -> Unit)?,
        private val chatChannel: ChatService
    ) : Function1<Array<Any?>, Unit> {
        /**
         * Same flow, with the decoded Message wrapped for messageRemovedObservers.
         */
        override fun invoke(value: Array<Any?>) {
            try {
                if (value.isEmpty()) {
                    throw Throwable(message = "Response - Server unexpectedly nullable arguments received")
                }
                val response = JsonConfig.json.decodeFromString<Message>(value[0]!!.toString())
                chatChannel.messageRemovedObservers.add(MessageRemovedNotifier(response))
            } catch (error: Throwable) {
                (error.message ?: "Failed to convert response from server").run {
                    errorCallback?.invoke(this)
                }
            }
        }
    }

    /**
     * Carries an updated message, as built in MessageUpdatedResponseHandler, to
     * ToggleHandler.onToggle.
     */
    private class MessageNotifier(private val event: Message) : Function1<ToggleHandler, Unit> {
        override fun invoke(handler: ToggleHandler) {
            handler.onToggle(event)
        }
    }

    /**
     * Carries an added message to ViewHandler.onView.
     */
    private class MessageAddedNotifier(private val event: Message) : Function1<ViewHandler, Unit> {
        override fun invoke(handler: ViewHandler) {
            handler.onView(event)
        }
    }

    /**
     * Carries a removed message to OptionHandler.onOption.
     */
    private class MessageRemovedNotifier(private val event: Message) : Function1<OptionHandler, Unit> {
        override fun invoke(handler: OptionHandler) {
            handler.onOption(event)
        }
    }

    private class MessageRemovedParseErrorLogger(private val chatChannel: ChatService) :
        Function1<String, Unit> {
        override fun invoke(event: String) {
            chatChannel.configuration.logger?.error(tag = "NimbusChatService", message = "channel:message:removed Unable to parse response: $event")
        }
    }

    internal class ForceDisconnectEventHandler(
        private val errorCallback: ((String) -> Unit)?,
        private val chatChannel: ChatService
    ) : Function1<Array<Any?>, Unit> {
        override fun invoke(value: Array<Any?>) {
            try {
                if (value.isEmpty()) {
                    throw Throwable(message = "Response - Server unexpectedly nullable arguments received")
                }
                val response =
                    JsonConfig.json.decodeFromString<ForceDisconnectEvent>(value[0]!!.toString())
                chatChannel.forceDisconnectionObservers.add(AuthTokenConsumer(response))
                // The event notifier is queued before disconnect() is called. That way the parsed
                // ForceDisconnectEvent is still recorded even if disconnecting throws, in which
                // case the catch below also reports the error.
                chatChannel.chatChannel.disconnect()
            } catch (error: Throwable) {
                (error.message ?: "Failed to convert response from server").run {
                    errorCallback?.invoke(this)
                }
            }
        }
    }

    internal class ChannelResponseHandler(
        private val errorCallback: ((String) -> Unit)?,
        private val chatChannel: ChatService
    ) : Function1<Array<Any?>, Unit> {
        /**
         * Decodes a ChatChannel and wraps it for channelAddedObservers. Errors follow the same
         * empty/null/decode path as the other handlers.
         */
        override fun invoke(value: Array<Any?>) {
            try {
                if (value.isEmpty()) {
                    throw Throwable(message = "Response - Server unexpectedly nullable arguments received")
                }
                val response = JsonConfig.json.decodeFromString<ChatChannel>(value[0]!!.toString())
                chatChannel.channelAddedObservers.add(ChannelNotifier(response))
            } catch (error: Throwable) {
                (error.message ?: "Failed to convert response from server").run {
                    errorCallback?.invoke(this)
                }
            }
        }
    }

    private class OtoAddedParseErrorLogger(private val chatChannel: ChatService) :
        Function1<String, Unit> {
        override fun invoke(event: String) {
            chatChannel.configuration.logger?.error(tag = "NimbusChatService", message = "channel:oto:added Unable to parse response: $event")
        }
    }

    internal class AuthenticationErrorHandler(
        private val errorCallback: ((String) -> Unit)?,
        private val chatChannel: ChatService
    ) : Function1<Array<Any?>, Unit> {
        override fun invoke(value: Array<Any?>) {
            try {
                if (value.isEmpty()) {
                    throw Throwable(message = "Response - Server unexpectedly nullable arguments received")
                }
                val response =
                    JsonConfig.json.decodeFromString<AuthenticationErrorEvent>(value[0]!!.toString())
                // onAuthenticationError runs before the observers are queued. If it throws, no
                // ChatAuthConsumer is added and the message goes to errorCallback.
                chatChannel.onAuthenticationError(response.error)
                chatChannel.authFailedObservers.add(ChatAuthConsumer(response))
            } catch (error: Throwable) {
                (error.message ?: "Failed to convert response from server").run {
                    errorCallback?.invoke(this)
                }
            }
        }
    }

    private class MessageAddedParseErrorLogger(private val chatChannel: ChatService) :
        Function1<String, Unit> {
        override fun invoke(event: String) {
            chatChannel.configuration.logger?.error(tag = "NimbusChatService", message = "channel:message:added Unable to parse response: $event")
        }
    }

    private class MessageUpdatedParseErrorLogger(private val chatChannel: ChatService) :
        Function1<String, Unit> {
        override fun invoke(event: String) {
            chatChannel.configuration.logger?.error(tag = "NimbusChatService", message = "channel:message:updated Unable to parse response: $event")
        }
    }

    class SendMessageTimeoutTask(
        private val chatChannel: ChatService,
        private val listener: ResultCallback<Message>,
        private val request: SendMessageRequest,
        private val resultListener: ResultCallback<Message>
    ) : TimeoutAck(60000L) {
        override fun onSuccess(vararg args: Any?) {
            // A timeout is reported here, then the arguments are still parsed below.
            when (args.firstOrNull()) {
                is AckTimeoutError -> {
                    TimeoutErrorResponse().run {
                        // All send results go through runOnMainThread rather than being invoked on
                        // the ack's calling thread.
                        chatChannel.runOnMainThread(
                            SendMessageFailureCallback(
                                chatChannel,
                                this,
                                listener
                            )
                        )
                    }
                }

                else -> {
                }
            }
            // Failures are sent to listener, but a success goes to resultListener. The two
            // callbacks may differ, so neither one sees both outcomes.
            try {
                // If args is empty, args[0] throws inside this try. The send is then reported as a
                // failure through the catch block instead of escaping.
                val response =
                    JsonConfig.json.decodeFromString<BaseResponse<Message>>(args[0].toString())
                when {
                    // A non-null error takes precedence, so data arriving alongside an error is
                    // never passed to resultListener.
                    response.getError() != null -> {
                        SendMessageFailureCallback(
                            chatChannel,
                            response.getError()!!,
                            listener
                        )
                    }

                    else -> {
                        SendMessageSuccessCallback(
                            chatChannel,
                            request,
                            resultListener,
                            response.getData()
                        )
                    }
                }.run { chatChannel.runOnMainThread(this) }
            } catch (error: Throwable) {
                (error.message ?: "Failed to convert response from server").run {
                    // When parsing fails, the exception message, or the fallback text, fills every
                    // text field of the ErrorResponse, and the code is fixed at "-1".
                    ErrorResponse(
                        this,
                        "",
                        ErrorReason(this, "-1", this, this)
                    )
                }.run {
                    SendMessageFailureCallback(
                        chatChannel,
                        this,
                        listener
                    )
                }.run {
                    chatChannel.runOnMainThread(this)
                }
            }
        }
    }

    /**
     * Logs the request body at debug level before passing the decoded Message to listener.
     */
    private class SendMessageSuccessCallback(
        private val chatChannel: ChatService,
        private val request: SendMessageRequest,
        private val listener: ResultCallback<Message>,
        private val response: Message
    ) : () -> Unit {
        override fun invoke() {
            chatChannel.configuration.logger
                ?.debug(
                    tag = "NimbusChatService",
                    message = "Send message successful ${request.getMessageBody()}"
                )
            listener.onSuccess(response)
        }
    }
}
