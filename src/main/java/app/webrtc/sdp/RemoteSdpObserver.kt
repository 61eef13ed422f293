/*
 * Handles the receiving side of SDP negotiation. An incoming description is set as the remote one,
 * and when it is an offer, an answer is created and set as the local description. Results come
 * back through the base class, whose flag tells the remote set apart from the later local one, so
 * each success reaches the right callback.
 */
package app.webrtc.sdp

import app.config.Configuration
import z8.AsyncExecutor
import app.webrtc.peer.PeerObserver
import app.webrtc.session.SessionCallback
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

internal class RemoteSdpObserver(
    private val peerConnection: PeerConnection,
    private val constraints: MediaConstraints,
    sessionCallback: SessionCallback?,
    callback: PeerObserver
) : SessionDescriptionObserver(peerConnection, sessionCallback, null, callback) {

    override fun getPeerConnection() = peerConnection

    /**
     * init set the flag for a non-null description, so the onSetSuccess that follows takes the
     * remote branch and calls onRemoteDescriptionApplied.
     */
    override fun onDescriptionChanged(description: SessionDescription?) = AsyncExecutor.runOnCoreThread {
        Configuration.logger?.info(1, message = "Set received-${description?.type} as remote description")
        Configuration.logger?.debug(1, message = "Set received-${description?.type} as remote description for ${description?.description}")
        getPeerConnection().setRemoteDescription(this@RemoteSdpObserver, description)
    }

    override fun onRemoteDescriptionSet(description: SessionDescription?) = AsyncExecutor.runOnCoreThread {
        // A received answer completes the exchange; only a remote offer needs a local answer.
        if (description?.type == SessionDescription.Type.ANSWER) return@runOnCoreThread

        Configuration.logger?.info(1, message = "Create answer")
        Configuration.logger?.debug(1, message = "Create answer with constraints=$constraints")
        getPeerConnection().createAnswer(this@RemoteSdpObserver, constraints)
    }

    /**
     * onCreateSuccess cleared the flag, so success here is reported as the local description being
     * applied.
     */
    override fun onLocalDescriptionCreated(description: SessionDescription?) = AsyncExecutor.runOnCoreThread {
        Configuration.logger?.info(1, message = "Set created-answer as local description")
        Configuration.logger?.debug(1, message = "Set created-answer as local description for ${description?.description}")
        getPeerConnection().setLocalDescription(this@RemoteSdpObserver, description)
    }
}
