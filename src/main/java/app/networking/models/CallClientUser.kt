/*
 * Serializable user record with an alias, a camera flag and an optional display name and avatar.
 */
package app.networking.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * displayName and avatar may be null, so readers must handle their absence.
 */
@Serializable
@SerialName("com.privator.communication_center.networking.models.CallClientUser")
data class CallClientUser(
    val userAlias: String,
    val allowCamera: Boolean,
    val displayName: String?,
    val avatar: String?,
) {
    companion object
}
