/*
 * Serializable target kind for a socket subscription, encoded as the strings "channel" or "user".
 */
package app.chat.request2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SocketSubscriptionEntity {
    @SerialName("channel")
    CHANNEL,

    @SerialName("user")
    USER
}
