/*
 * Resolution quality levels whose serialized names "-1", "0" and "1" equal their codes, with AUTO
 * as -1.
 */
package subscriber

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.example.core_av.subscriber.VideoResolutionQuality")
enum class VideoResolutionQuality(private val code: Int) {
    @SerialName("-1")
    AUTO(-1),

    @SerialName("0")
    LOW(0),

    @SerialName("1")
    HIGH(1);
}
