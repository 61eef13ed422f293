/*
 * Serializable page of messages; its private anchor decodes as null when missing.
 */
package chat.response

import app.chat.model.Message
import kotlinx.serialization.Serializable

@Serializable
data class GetMessagesDiffPaginatedResponse(
    val messages: List<Message>,
    private val anchor: String? = null
)
