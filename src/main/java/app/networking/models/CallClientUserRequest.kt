/*
 * Serializable request body that names one user for a call.
 */
package app.networking.models

import kotlinx.serialization.Serializable

@Serializable
data class CallClientUserRequest(
    var user: String
)
