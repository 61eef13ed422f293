/*
 * Builds an IncomingChatMessage from a stored message and its channel, with the caller's alias as
 * receiver; a null timestamp gives id -1, and channelLocalId "a#b" gives participant aliases [a,
 * b].
 */
package chat2

import app.chat.db.ChatDbChannel
import app.chat.db.ChatDbMessage

fun ChatDbMessage.toIncomingChatMessage(
    channelLocalId: String,
    myAlias: String,
    dbChannel: ChatDbChannel
): IncomingChatMessage {
    return IncomingChatMessage(
        this.timestamp ?: -1L,
        dbChannel.localId,
        dbChannel.name ?: "",
        channelLocalId.split("#"),
        myAlias,
        this.sid,
        this.author
    )
}
