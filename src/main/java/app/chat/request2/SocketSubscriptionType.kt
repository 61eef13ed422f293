/*
 * Subscription action whose constants serialize as the lowercase strings sub and unsub rather than
 * their constant names.
 */
package app.chat.request2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SocketSubscriptionType {
    @SerialName("sub")
    SUB,

    @SerialName("unsub")
    UNSUB
}
