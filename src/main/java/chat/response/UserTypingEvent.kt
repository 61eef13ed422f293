package chat.response

import kotlinx.serialization.Serializable

/**
 * A chat [Event] object which has been delivered when an user starts typing in a chat channel.
 * @property userId the typing user id
 * @property channelId the channel id
 * */
@Serializable
data class UserTypingEvent(
    val userId: String,
    val channelId: String
)
