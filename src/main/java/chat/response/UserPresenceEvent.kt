package chat.response

import app.chat.request2.UserPresence
import kotlinx.serialization.Serializable

/**
 * A chat [Event] object which has been delivered when the presence status of a chat user changes.
 * @property userId the changed user id
 * @property presence the new [UserPresence] value for the user
 * @property lastAccess the last access time of the user
 * */
@Serializable
data class UserPresenceEvent(
    val userId: String,
    val presence: UserPresence,
    val lastAccess: String? = null
)
