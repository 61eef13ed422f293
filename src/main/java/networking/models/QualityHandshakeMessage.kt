/*
 * Serializable handshake message carrying a QualityConfig; its type defaults to "quality".
 */
package networking.models

import kotlinx.serialization.Serializable

@Serializable
data class QualityHandshakeMessage(
    private var config: QualityConfig,
    override val type: String = "quality",
) : HandshakeMessage()
