package call2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An enum that indicates the call type.
 *
 * Can be one of:
 * - **AUDIO_VIDEO** (default)
 * - **AUDIO_ONLY**
 * - **AUDIO_UPGRADABLE**
 */
@Serializable
@SerialName("com.privator.communication_center.call.CallType")
enum class CallType {

    /**
     * These strings are the serialized values. A constant can be renamed without changing them.
     */
    @SerialName("audio_video")
    AUDIO_VIDEO,

    @SerialName("audio_only")
    AUDIO_ONLY,

    @SerialName("audio_upgradable")
    AUDIO_UPGRADABLE
}
