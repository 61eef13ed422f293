package listeners

import app.peerconnection.PeerConnectionAgentBase
import networking.models.LicodeHandshakeMessage

/**
 * Observer of one peer connection agent, kept by the publisher or subscriber that owns it.
 */
internal interface ConnectionConfig {

    /** The agent's connection reached the peer: media flows. */
    fun onNegotiationStarted(agent: PeerConnectionAgentBase)

    /** The agent's connection closed or failed. */
    fun onNegotiationEnded(agent: PeerConnectionAgentBase)

    /** An offer, answer or candidate of [agent] to send through the room signalling. */
    fun onSignalingMessage(agent: PeerConnectionAgentBase, message: LicodeHandshakeMessage)

    fun onError(agent: PeerConnectionAgentBase, reason: String)
}
