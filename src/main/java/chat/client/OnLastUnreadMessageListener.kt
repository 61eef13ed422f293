package chat.client

import app.chat.model.Message

/**
 * Told the newest message of a channel once [ChatClient.fetchLastUnreadMessage] has fetched it.
 */
internal interface OnLastUnreadMessageListener {
    fun onLastUnreadMessage(message: Message)
}
