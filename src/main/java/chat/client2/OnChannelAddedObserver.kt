package chat.client2

import app.messaging.Message
import chat.response.UserPresenceEvent
import java.util.Date

/**
 * Observer of a chat client: its state, errors, channels added or removed, incoming messages,
 * presence and the token's expiry.
 */
internal interface OnChannelAddedObserver {

    fun onStateChanged(state: ConnectionState)

    /**
     * An authentication error: the token was refused or the user is disabled.
     */
    fun onError(error: Throwable)

    fun onChatError(error: ChatError)

    fun onChannelAdded(channel: Message)

    fun onChannelRemoved(channel: Message)

    fun onMessage(message: app.chat.model.Message)

    fun onPresence(event: UserPresenceEvent)

    fun onTokenAboutToExpire(expiresAt: Date)

    fun onTokenExpired()
}
