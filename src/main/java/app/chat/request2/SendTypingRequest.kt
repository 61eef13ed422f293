/*
 * Serializable request that carries only the channel ID for a typing notification.
 */
package app.chat.request2

import kotlinx.serialization.Serializable

@Serializable
data class SendTypingRequest(
    val channelId: String
)
