/*
 * Serializable request for a channel's messages from dateFrom, with an optional anchor and page
 * size.
 */
package app.chat.request2

import kotlinx.serialization.Serializable

@Serializable
data class GetMessagesDiffRequest(
    val channelId: String,
    val dateFrom: String,
    val anchor: String? = null,
    val pageSize: Int? = null,
)
