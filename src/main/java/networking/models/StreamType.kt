/*
 * Stream direction, serialized as the lowercase strings publish or subscribe.
 */
package networking.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal enum class StreamType {
    @SerialName("publish")
    PUBLISH,
    @SerialName("subscribe")
    SUBSCRIBE
}
