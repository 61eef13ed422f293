/*
 * Serializable pair of resolution and frame-rate choices for a layer; each defaults to AUTO when
 * omitted.
 */
package networking.models

import kotlinx.serialization.Serializable
import subscriber.VideoFpsQuality
import subscriber.VideoResolutionQuality

@Serializable
data class QualityLayer(
    private var spatialLayer: VideoResolutionQuality = VideoResolutionQuality.AUTO,
    private var temporalLayer: VideoFpsQuality = VideoFpsQuality.AUTO,
)
