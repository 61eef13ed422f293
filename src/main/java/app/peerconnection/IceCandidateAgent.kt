package app.peerconnection

import app.config.Stream
import listeners.ConnectionConfig
import networking.models.LicodeCandidate
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import z8.AsyncExecutor

/**
 * The ICE candidate half of an agent: local candidates go to the peer through the room
 * signalling, the peer's are added to the connection.
 */
internal abstract class IceCandidateAgent(
    stream: Stream,
    iceServers: List<PeerConnection.IceServer>?,
    observer: ConnectionConfig,
) : PeerConnectionAgentBase(stream, iceServers, observer) {

    override fun onIceCandidate(candidate: IceCandidate?) {
        candidate ?: return
        AsyncExecutor.runOnCoreThread(IceCandidateSender(LicodeCandidate(candidate.sdpMLineIndex, candidate.sdpMid, candidate.sdp), this))
    }

    override fun handleIceCandidate(candidate: LicodeCandidate) {
        peerConnection?.addIceCandidate(IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.candidate))
    }
}
