/*
 * Holds one chat message as a serializable record, with timestamps kept as strings and null edit
 * and delete times by default.
 */
package app.chat.model

import kotlinx.serialization.Serializable

/**
 * Only updatedAt and deletedAt have defaults, so every other field must be present when decoding.
 */
@Serializable
public data class Message(
    val messageId: String,
    val channelId: String,
    val senderId: String,
    val messageBody: String,
    val createdAt: String,
    val updatedAt: String? = null,
    val deletedAt: String? = null,
    val attributes: String,
)
