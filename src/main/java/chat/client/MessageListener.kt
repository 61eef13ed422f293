/*
 * A single callback invoked with each incoming chat message.
 */
package chat.client

import chat2.IncomingChatMessage

interface MessageListener {
    fun onMessage(message: IncomingChatMessage)
}
