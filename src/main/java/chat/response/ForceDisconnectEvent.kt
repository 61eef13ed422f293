/*
 * Serializable event holding a single reason string and no other fields.
 */
package chat.response

import kotlinx.serialization.Serializable

@Serializable
data class ForceDisconnectEvent(
    val reason: String
)
