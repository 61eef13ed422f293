/*
 * Serializable record of a user alias and whether the camera is allowed.
 */
package app.networking.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.privator.communication_center.networking.models.CallClientConnectedUser")
data class CallClientConnectedUser(
    val userAlias: String,
    val allowCamera: Boolean,
) {
    /**
     * This empty companion lets other code declare companion extensions.
     */
    companion object
}
