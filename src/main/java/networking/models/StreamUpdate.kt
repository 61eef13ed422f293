package networking.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized under a fixed class name; carries a stream id, its config and an optional peer
 * socket.
 */
@Serializable
@SerialName("com.privator.core_av.networking.internal.models.StreamUpdate")
internal data class StreamUpdate(
    val streamId: String,
    val config: StreamConfig,
    val peerSocket: String? = null
)
