/*
 * Serializable body carrying one ErrorReason under the error key.
 */
package chat.response

import kotlinx.serialization.Serializable

@Serializable
internal data class AuthenticationErrorEvent(
    val error: ErrorReason
)
