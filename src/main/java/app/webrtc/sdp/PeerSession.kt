package app.webrtc.sdp

import org.webrtc.SessionDescription

/**
 * The offer/answer steps of one peer connection.
 */
interface PeerSession {

    /** Creates an offer and sets it as the local description. */
    fun createOffer()

    /** Restarts ICE and offers again. */
    fun restartIce()

    /** Sets a received offer or answer; an offer is answered. */
    fun setRemoteDescription(sessionDescription: SessionDescription?)
}
