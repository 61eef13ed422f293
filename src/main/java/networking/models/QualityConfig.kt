package networking.models

import kotlinx.serialization.Serializable

/**
 * The quality a subscriber asks of a stream, sent in a `quality` handshake message.
 */
@Serializable
data class QualityConfig(val qualityLayer: QualityLayer = QualityLayer())
