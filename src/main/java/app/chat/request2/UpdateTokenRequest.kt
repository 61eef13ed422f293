/*
 * Serializable body whose only content is the single string field newToken.
 */
package app.chat.request2

import kotlinx.serialization.Serializable

@Serializable
data class UpdateTokenRequest(
    val newToken: String
)
