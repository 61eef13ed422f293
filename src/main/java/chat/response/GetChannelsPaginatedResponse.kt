/*
 * Serializable page of channels; an anchor missing from input decodes as null.
 */
package chat.response

import app.chat.model.ChatChannel
import kotlinx.serialization.Serializable

@Serializable
data class GetChannelsPaginatedResponse(
    val channels: List<ChatChannel>,
    val anchor: String? = null
)
