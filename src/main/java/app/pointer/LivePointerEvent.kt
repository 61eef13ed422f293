/*
 * Describes a pointer placed on a video stream, with relative coordinates, video size, stream id
 * and user alias, serialized under a fixed type name.
 */
package app.pointer

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.privator.communication_center.live_pointer.model.CommunicationCenterPointerEvent")
internal data class LivePointerEvent(
    val relativeX: Float,
    val relativeY: Float,
    val videoWidth: Float,
    val videoHeight: Float,
    val streamId: String,
    val userAlias: String
) {
    /**
     * Prints the name CommunicationCenterPointerEvent rather than the Kotlin class name.
     */
    override fun toString(): String =
        "CommunicationCenterPointerEvent(relativeX=" + relativeX + ", relativeY=" + relativeY + ", videoWidth=" + videoWidth +
            ", videoHeight=" + videoHeight + ", streamId=" + streamId + ", userAlias=" + userAlias + ")"
}
