/*
 * Serializable request for a channel's messages; unless the caller overrides them, it asks for
 * pages of 50, going backwards.
 */
package app.chat.request2

import kotlinx.serialization.Serializable

@Serializable
data class GetMessagesRequest(
    val channelId: String,
    val anchor: String? = null,
    val pageSize: Int? = 50,
    val direction: GetMessageDirection? = GetMessageDirection.BACKWARDS
)
