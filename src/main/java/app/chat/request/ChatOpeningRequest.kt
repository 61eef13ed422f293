/*
 * Pairs a chat alias with an optional, replaceable chat-ready listener.
 */
package app.chat.request

import chat.client.EventListener

internal data class ChatOpeningRequest(
    val alias: String,
    var onOnChatReadyListener: EventListener?
)
