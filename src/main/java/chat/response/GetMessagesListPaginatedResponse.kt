/*
 * Serializable message page with private anchor and prevAnchor, each null when absent from input.
 */
package chat.response

import app.chat.model.Message
import kotlinx.serialization.Serializable

@Serializable
data class GetMessagesListPaginatedResponse(
    val messages: List<Message>,
    private val anchor: String? = null,
    private val prevAnchor: String? = null
)
