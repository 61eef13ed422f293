package chat.service

import app.chat.model.Message
import kotlinx.serialization.Serializable

/**
 * Payload of "channel:message:updated": the message as it now stands.
 */
@Serializable
internal data class MessageUpdatedEvent(val message: Message)
