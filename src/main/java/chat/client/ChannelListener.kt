/*
 * Callback contract that receives a channel identifier or an incoming chat message.
 */
package chat.client

import chat2.IncomingChatMessage

interface ChannelListener {
    fun onChannel(channel: String)
    fun onChannelMessage(message: IncomingChatMessage)
}
