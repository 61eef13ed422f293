/*
 * Serializable holder for an expiry moment, kept as an unparsed string.
 */
package app.networking.models

import kotlinx.serialization.Serializable

@Serializable
data class AuthIsAboutToExpire(
    var expiresAt: String
)
