package chat.service

import kotlinx.serialization.Serializable

/**
 * Payload of "user:channel:removed": the id of the channel the user no longer belongs to.
 */
@Serializable
internal data class UserChannelRemovedEvent(val channelId: String)
