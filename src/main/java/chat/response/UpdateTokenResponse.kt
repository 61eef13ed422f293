/*
 * Serializable payload pairing the logged user with an expiry string that stays private.
 */
package chat.response

import app.chat.model.LoggedUser
import kotlinx.serialization.Serializable

@Serializable
data class UpdateTokenResponse(
    val user: LoggedUser,
    private val expiresAt: String
) {
    companion object
}
