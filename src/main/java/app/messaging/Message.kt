/*
 * Describes a conversation's id, timestamp, attachments, text, status and title, along with its
 * observers. The default add, remove and clear methods all act on the listeners property, so an
 * implementer supplies that ObserverApi plus the abstract members.
 */
package app.messaging

import app.chat.model.UserConsumptionIndex
import app.member.MemberProvider
import callbacks.DataSource
import java.util.Date
import observer.ObserverApi

internal interface Message {
    val id: String?

    val conversation: DataSource

    val timestamp: Date?

    val attachments: List<UserConsumptionIndex>

    val text: String?

    val status: MemberProvider

    fun addListener(listener: MessageListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: MessageListener) {
        listeners.remove(listener)
    }

    fun clearListeners() {
        listeners.clear()
    }

    fun markRead()

    /**
     * Tells the other participants that the user is typing.
     */
    fun reload()

    val listeners: ObserverApi<MessageListener>

    val title:String
}
