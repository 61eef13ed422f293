/*
 * Serializable payload carrying a display name and an avatar string, either of which may be null.
 */
package app.networking.models

import kotlinx.serialization.Serializable

@Serializable
data class CallClientUserDetailsUpdate(
    val displayName: String?,
    val avatar: String?
) {
}
