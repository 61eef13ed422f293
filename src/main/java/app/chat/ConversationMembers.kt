/*
 * Exposes members as the holder's messages, copying the list on each read.
 */
package app.chat

internal interface ConversationMembers : app.messaging.MessageHolder {

    val members: MutableList<app.messaging.Message>

    override val messages get() = members.toMutableList()
}
