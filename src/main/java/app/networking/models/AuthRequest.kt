/*
 * Serializable request body carrying one access token string for authentication.
 */
package app.networking.models

import kotlinx.serialization.Serializable

@Serializable
data class AuthRequest(
    val accessToken: String
)
