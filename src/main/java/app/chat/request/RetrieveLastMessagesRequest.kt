/*
 * Pairs a chat alias with an optional listener for the last unread message.
 */
package app.chat.request

import chat.client.OnLastUnreadMessageListener

internal data class RetrieveLastMessagesRequest(val alias: String, val onLastUnreadMessage: OnLastUnreadMessageListener?)
