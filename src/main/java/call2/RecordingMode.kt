package call2

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An enum that indicates the recording mode when creating a call.
 *
 * By default, this value is [NONE] and recording is **disabled** for the call.
 *
 * Can be one of:
 * - **NONE**
 * - **ON_CONNECT**
 * - **ON_DEMAND**
 */
@Serializable
@SerialName("com.privator.communication_center.call.Recording")
enum class RecordingMode {

    @SerialName("none")
    NONE,

    /**
     * Serialized as "automatic", not the constant name.
     */
    @SerialName("automatic")
    ON_CONNECT,

    /**
     * Serialized as "manual".
     */
    @SerialName("manual")
    ON_DEMAND
}
