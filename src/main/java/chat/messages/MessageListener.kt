/*
 * Callbacks through which MessageHistory reports added, updated and removed messages, full
 * replacements, and older or newer pages of its list.
 */
package chat.messages

import app.chat.db.ChatDbMessage

interface MessageListener {
    fun onMessageAdded(chatMessage: ChatDbMessage)

    fun onMessageUpdated(chatMessage: ChatDbMessage, onIndex: Int)

    fun onMessagesChanged(list: MutableList<ChatDbMessage>, clear: Boolean)

    fun onOlderMessagesLoaded(list: MutableList<ChatDbMessage>)

    fun onNewerMessagesLoaded(list: MutableList<ChatDbMessage>)

    fun onMessageRemoved(chatMessage: ChatDbMessage, onIndex: Int)
}
