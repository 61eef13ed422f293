/*
 * Serializable request that wraps a single URL string.
 */
package app.networking.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * url is private but is still serialized as a constructor property, and this is not a data class,
 * so there is no copy or structural equals.
 */
@Serializable
@SerialName("com.privator.communication_center.networking.models.JoinCallRequest")
class JoinCallRequest(
    private val url: String,
) {
    companion object
}
