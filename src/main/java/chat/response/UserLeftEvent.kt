/*
 * Serializable payload giving the departing user's id and the channel left.
 */
package chat.response

import app.chat.model.ChatChannel
import kotlinx.serialization.Serializable

@Serializable
data class UserLeftEvent(
    val userId: String,
    val channel: ChatChannel
) {
    companion object
}
