/*
 * Declares how callers subscribe to chat events and issue three asynchronous requests. Seven
 * listener kinds each have a register and unregister pair tied to one handler type. The request
 * methods return nothing and report their outcome later through a ResultCallback.
 */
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
 * Each listener takes the same handler type to register and unregister, so the registered
 * instance can be passed back.
 */
internal interface ChatServiceListeners {

    fun unregisterUserJoinedListener(listener: ResultHandler)

    fun registerLastMessageReadListener(listener: ActionHandler)

    fun unregisterLastMessageReadListener(listener: ActionHandler)

    fun registerUserJoinedListener(listener: ResultHandler)

    fun registerUserTypingListener(listener: CloseHandler)

    /**
     * Takes a GetChannelDetailsRequest and returns nothing; a ChatChannel later reaches
     * callback.onSuccess, or a Throwable reaches callback.onError.
     */
    fun createChannel(request: GetChannelDetailsRequest, callback: ResultCallback<ChatChannel>)

    fun registerMessageRemovedListener(listener: OptionHandler)

    fun registerMessageAddedListener(listener: ViewHandler)

    fun registerUserLeftListener(listener: StatusHandler)

    fun registerMessageUpdatedListener(listener: ToggleHandler)

    /**
     * Takes a SendTypingRequest, and completion is reported through callback as an EmptyResponse
     * or an error.
     */
    fun fetchMessages(request: SendTypingRequest, callback: ResultCallback<EmptyResponse>)

    /**
     * On success the callback receives a list of UserPresenceEvent, which may be empty.
     */
    fun fetchUsers(request: SocketSubscriptionRequest, callback: ResultCallback<List<UserPresenceEvent>>)

    fun unregisterUserLeftListener(listener: StatusHandler)

    fun unregisterMessageAddedListener(listener: ViewHandler)

    fun unregisterMessageRemovedListener(listener: OptionHandler)

    fun unregisterMessageUpdatedListener(listener: ToggleHandler)

    fun unregisterUserTypingListener(listener: CloseHandler)
}
