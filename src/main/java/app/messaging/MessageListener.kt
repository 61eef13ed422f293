/*
 * Observers registered on a Message receive callbacks for chat items added, updated or removed,
 * read marks, warnings, presence events, and title, text or subject changes.
 */
package app.messaging

import app.chat.model.Message as ChatItem
import chat.response.UserPresenceEvent

internal interface MessageListener {
    fun onItemAdded(item: ChatItem)
    fun onItemUpdated(item: ChatItem)
    fun onItemRemoved(item: ChatItem)
    fun onMessageRead(message: app.messaging.Message)
    fun onWarning(warning: String)
    fun onTitleChanged(title:String)
    fun onEvent(event: UserPresenceEvent)
    fun onTextChanged(message: app.messaging.Message, text:String)
    fun onSubjectChanged(message: app.messaging.Message, subject:String)
}
