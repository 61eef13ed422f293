package app.webrtc.peer

import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

/**
 * Outcome of the session-description steps run on a [PeerConnection].
 */
interface PeerObserver {

    fun onError(pc: PeerConnection, message: String)

    /** A created offer or answer was set as the local description. */
    fun onLocalDescriptionApplied(pc: PeerConnection, description: SessionDescription?)

    /** A received description was set as the remote description. */
    fun onRemoteDescriptionApplied(pc: PeerConnection) {}

    /** The connection asks for a new offer. */
    fun onRenegotiationNeeded(pc: PeerConnection) {}
}
