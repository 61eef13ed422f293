/*
 * Serializable pairing of connected user and company details; only user is reassignable.
 */
package app.networking.models

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    var user: CallClientConnectedUser,
    val company: CallClientCompanyDetails
)
