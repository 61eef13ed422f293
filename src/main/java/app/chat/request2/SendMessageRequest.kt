/*
 * Serializable request that sends messageBody to a channel; attributes defaults to an empty JSON
 * object string.
 */
package app.chat.request2

import kotlinx.serialization.Serializable

@Serializable
data class SendMessageRequest(
    val channelId: String,
    val messageBody: String,
    val attributes: String? = "{}"
)
