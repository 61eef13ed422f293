package chat.service

import app.callback.ActionHandler
import app.callback.CloseHandler
import app.callback.OptionHandler
import app.callback.ResultHandler
import app.callback.StatusHandler
import app.callback.ToggleHandler
import app.callback.ViewHandler
import app.chat.model.ChatChannel
import app.chat.request2.GetChannelDetailsRequest
import app.chat.request2.SendTypingRequest
import app.chat.request2.SocketSubscriptionRequest
import chat.response.EmptyResponse
import chat.response.UserPresenceEvent

/**
 * Session, presence, typing, connection and user listeners take the same handler type to register
 * and unregister, so the registered instance can be passed back.
 */
internal interface ChatServiceListeners {

    fun registerChannelListener(listener: ResultHandler)

    fun registerMessageListener(listener: ActionHandler)

    fun unregisterMessageListener(listener: ActionHandler)

    fun registerCallListener(listener: ResultHandler)

    fun registerUserListener(listener: CloseHandler)

    /**
     * The outcome is delivered through callback rather than returned.
     */
    fun createChannel(request: GetChannelDetailsRequest, callback: ResultCallback<ChatChannel>)

    fun registerTypingListener(listener: OptionHandler)

    fun registerPresenceListener(listener: ViewHandler)

    fun registerSessionListener(listener: StatusHandler)

    fun registerConnectionListener(listener: ToggleHandler)

    fun fetchMessages(request: SendTypingRequest, callback: ResultCallback<EmptyResponse>)

    fun fetchUsers(request: SocketSubscriptionRequest, callback: ResultCallback<List<UserPresenceEvent>>)

    fun unregisterSessionListener(listener: StatusHandler)

    fun unregisterPresenceListener(listener: ViewHandler)

    fun unregisterTypingListener(listener: OptionHandler)

    fun unregisterConnectionListener(listener: ToggleHandler)

    fun unregisterUserListener(listener: CloseHandler)
}
