package chat.service

import app.chat.model.Message
import kotlinx.serialization.Serializable

/**
 * Payload of "channel:message:added": the channel id and the new message.
 */
@Serializable
internal data class MessageAddedEvent(val channelId: String, val message: Message)
