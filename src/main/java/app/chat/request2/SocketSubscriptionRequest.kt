/*
 * Serializable socket payload pairing a sub or unsub type with an entity and a list of target
 * strings.
 */
package app.chat.request2

import kotlinx.serialization.Serializable

@Serializable
data class SocketSubscriptionRequest(
    val type: SocketSubscriptionType,
    val entity: SocketSubscriptionEntity,
    val targets: List<String>
)
