/*
 * Serializable chat message payload carried by a notification; a missing updated_at defaults to
 * null.
 */
package chat2

import kotlinx.serialization.Serializable

@Serializable
data class NotificationIncomingChatMessage(
    val message_id: String,
    val sender_id: String,
    val message_body: String,
    val channel_id: String,
    val created_at: String,
    val updated_at: String? = null,
    val participants: List<String>
)
