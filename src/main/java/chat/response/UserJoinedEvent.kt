/*
 * Serializable payload giving the joining user's id and the channel joined.
 */
package chat.response

import app.chat.model.ChatChannel
import kotlinx.serialization.Serializable

@Serializable
data class UserJoinedEvent(
    val userId: String,
    val channel: ChatChannel
) {
    companion object
}
