/*
 * Serializable body that pairs a channel identifier with a message identifier, both held as plain
 * strings.
 */
package app.chat.request2

import kotlinx.serialization.Serializable

@Serializable
data class UpdateLastReadMessageRequest(
    val channelId: String,
    val messageId: String
)
