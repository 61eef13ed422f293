/*
 * Serializable handshake message whose only data is the type string given at construction.
 */
package networking.models

import kotlinx.serialization.Serializable

@Serializable
internal class ManyToManyHandshake(override val type: String) :
    HandshakeMessage()
