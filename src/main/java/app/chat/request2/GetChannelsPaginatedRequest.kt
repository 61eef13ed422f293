/*
 * Serializable request for one page of channels, with a page size and an optional anchor that is
 * null by default.
 */
package app.chat.request2

import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.example.android_chat_sdk.chat_service.networking.model.request.GetChannelsPaginatedRequest")
data class GetChannelsPaginatedRequest(
    @Required val pageSize: Int = 100,
    val anchor: String? = null,
)
