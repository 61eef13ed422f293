/*
 * Two-state presence whose constants serialize as the lowercase strings offline and online.
 */
package app.chat.request2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class UserPresence {
    @SerialName("offline")
    OFFLINE,

    @SerialName("online")
    ONLINE
}
