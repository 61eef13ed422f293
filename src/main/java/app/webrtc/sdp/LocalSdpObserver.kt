/*
 * Drives the offering side of SDP negotiation. A description change triggers createOffer, and the
 * base class filters the audio codecs of the created offer before it becomes the local
 * description. Passing this observer to each peer connection call routes its results back through
 * the base class callbacks.
 */
package app.webrtc.sdp

import app.config.Configuration
import app.mapping.StreamMappers
import z8.AsyncExecutor
import app.webrtc.peer.PeerObserver
import app.webrtc.session.SessionCallback
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

internal class LocalSdpObserver(
    private val peerConnection: PeerConnection,
    private val constraints: MediaConstraints,
    sessionCallback: SessionCallback?,
    streamMappers: StreamMappers?,
    callback: PeerObserver
) : SessionDescriptionObserver(peerConnection, sessionCallback, streamMappers, callback) {

    override fun getPeerConnection() = peerConnection

    /**
     * An offer is created whatever init received, including null.
     */
    override fun onDescriptionChanged(description: SessionDescription?) = AsyncExecutor.runOnCoreThread {
        Configuration.logger?.info(1, message = "Create offer")
        Configuration.logger?.debug(1, message = "Create offer with constraints=$constraints")
        getPeerConnection().createOffer(this@LocalSdpObserver, constraints)
    }

    /**
     * No remote step follows, because onCreateSuccess clears the flag and onSetSuccess then
     * reports the local description instead.
     */
    override fun onRemoteDescriptionSet(description: SessionDescription?) = Unit

    /**
     * Receives the codec-filtered offer. After it is set, onSetSuccess calls
     * onLocalDescriptionApplied because the flag is clear.
     */
    override fun onLocalDescriptionCreated(description: SessionDescription?) = AsyncExecutor.runOnCoreThread {
        Configuration.logger?.info(1, message = "Set created-offer as local description")
        Configuration.logger?.debug(1, message = "Set created-offer as local description for ${description?.description}")
        getPeerConnection().setLocalDescription(this@LocalSdpObserver, description)
    }
}
