/*
 * Serializable request body asking for one channel's details, identified by its channel id
 * together with a company id.
 */
package app.chat.request2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.example.android_chat_sdk.chat_service.networking.model.request.GetChannelDetailsRequest")
data class GetChannelDetailsRequest(
    val channelId: String,
    val companyId: String,
)
