package chat.service

import app.chat.model.ChatChannel
import kotlinx.serialization.Serializable

/**
 * Payload of "channel:oto:added": the one-to-one channel created with the user.
 */
@Serializable
internal data class OneToOneChannelAddedEvent(val channel: ChatChannel)
