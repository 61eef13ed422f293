/*
 * Serializable payload carrying only the expiry moment, kept as an unparsed string.
 */
package chat.response

import kotlinx.serialization.Serializable

@Serializable
data class TokenAboutToExpireEvent(
    val expiresAt: String
) {
    companion object
}
