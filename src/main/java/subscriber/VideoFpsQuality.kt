/*
 * Frame-rate quality levels serialized by kotlinx.serialization under the names "-1" to "2", which
 * match each entry's code, with AUTO as -1.
 */
package subscriber

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.example.core_av.subscriber.VideoFpsQuality")
enum class VideoFpsQuality(private val code: Int) {
    @SerialName("-1")
    AUTO(-1),

    @SerialName("0")
    LOW_FPS(0),

    @SerialName("1")
    MEDIUM_FPS(1),

    @SerialName("2")
    HIGH_FPS(2);
}
