/*
 * Declares session and channel operations: listeners for authentication results, token expiry,
 * forced disconnection, presence, and channels being added or removed. It also declares
 * asynchronous calls that answer through ResultCallback. Unlike ChatServiceListeners, no listener
 * here has a matching unregister method.
 */
package chat.service

import app.callback.ConfigHandler
import app.callback.CallEventHandler
import app.callback.ErrorHandler
import app.callback.MessageHandler
import app.callback.OnTokenExpiredObserver
import app.callback.SessionHandler
import app.callback.StateHandler
import app.callback.TextHandler
import app.chat.model.ChatChannel
import app.chat.model.LoggedUser
import app.chat.request2.ChannelAddRequest
import app.chat.request2.DeleteChannelRequest
import app.chat.request2.GetChannelsPaginatedRequest
import app.token.ChatToken
import chat.response.GetChannelsPaginatedResponse

internal interface ChatServiceRequests {

    /**
     * On success the callback receives a plain String, not a model object.
     */
    fun deleteChannel(request: DeleteChannelRequest, callback: ResultCallback<String>)

    fun registerTokenAboutToExpireListener(listener: SessionHandler)

    fun registerAuthSucceededListener(listener: ConfigHandler)

    fun registerForceDisconnectionListener(listener: TextHandler)

    fun registerAuthFailedListener(listener: CallEventHandler)

    fun registerTokenExpiredListener(listener: OnTokenExpiredObserver)

    fun loginUser(request: ChannelAddRequest, callback: ResultCallback<ChatChannel>)

    /**
     * Takes a ChatToken and reports a LoggedUser through callback; fetchUser below has the same
     * signature.
     */
    fun fetchUserProfile(request: ChatToken, callback: ResultCallback<LoggedUser>)

    fun fetchUser(request: ChatToken, callback: ResultCallback<LoggedUser>)

    fun fetchChannelDetails(request: GetChannelsPaginatedRequest, callback: ResultCallback<GetChannelsPaginatedResponse>)

    fun registerUserPresenceListener(listener: ErrorHandler)

    fun registerChannelAddedListener(listener: StateHandler)

    fun registerChannelRemovedListener(listener: MessageHandler)
}
