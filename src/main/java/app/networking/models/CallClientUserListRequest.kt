/*
 * Serializable request body that wraps a list of user identifier strings.
 */
package app.networking.models

import kotlinx.serialization.Serializable

@Serializable
data class CallClientUserListRequest(
    val users: List<String>
)
