package app.webrtc.sdp

import app.config.Configuration
import app.mapping.StreamMappers
import z8.AsyncExecutor
import app.webrtc.peer.PeerObserver
import app.webrtc.session.SessionCallback
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import sdp.SdpCodecFilter

/**
 * Observer to handle session description and manage side effects properly
 */
abstract class SessionDescriptionObserver(
    private val peerConnection: PeerConnection,
    sessionCallback: SessionCallback?,
    streamMappers: StreamMappers?,
    private val callback: PeerObserver
) : SdpObserver {

    /**
     * The flag is true only after init received a non-null description; onSetSuccess reads it to
     * tell a remote set from a local one.
     */
    private var sessionDescription: SessionDescription? = null
    private var hasSessionDescription = false

    private val sdpCodecFilter: SdpCodecFilter = SdpCodecFilter

    /**
     * Notify error
     *
     * @param message
     */
    private fun notifyError(message: String) {
        Configuration.logger?.error(1, message = message)
        // Errors are logged first, then reported to the callback with this peer connection.
        callback.onError(getPeerConnection(), message)
    }

    /**
     * Clear has session description flag
     */
    private fun clearHasDescription() {
        hasSessionDescription = false
    }

    /**
     * Check if a session description is null
     *
     * @param description
     * @return True if session description is null, false otherwise
     */
    private fun checkDescriptionNull(description: SessionDescription?): Boolean {
        if (description == null) {
            notifyError("Session Description was null!!")
            return true
        }
        return false
    }

    /**
     * Report to the listeners the description is ready
     */
    private fun notifyDescriptionReady() {
        run reportError@{
            // A null stored description is reported as an error and onLocalDescriptionApplied is
            // skipped.
            if (checkDescriptionNull(sessionDescription)) return@reportError
            callback.onLocalDescriptionApplied(getPeerConnection(), sessionDescription!!)
        }
    }


    /**
     * Method used to store the provided session description
     *
     * @param description SessionDescription
     */
    private fun storeDescription(description: SessionDescription?) {
        var jitsiDescription = description
        // only a present description goes through the audio codec filter
        if (jitsiDescription != null) {
            // Only audio codecs are filtered; a null result keeps the unfiltered description.
            val transformedDescription = sdpCodecFilter.filterCodecs(
                jitsiDescription,
                SdpCodecFilter.CodecOption.AudioCodecOption(),
                null
            )
            if (transformedDescription !== null) jitsiDescription = transformedDescription
        }
        sessionDescription = jitsiDescription
    }

    /**
     * Abstract method, must provide the peerConnection
     *
     * @return PeerConnection
     */
    abstract fun getPeerConnection(): PeerConnection

    /**
     * Abstract method, called when a new description is set
     *
     * @param description
     */
    protected abstract fun onDescriptionChanged(description: SessionDescription?)

    /**
     * Abstract method, called when a remote description is set
     *
     * @param description the remote description
     */
    protected abstract fun onRemoteDescriptionSet(description: SessionDescription?)

    /**
     * Abstract method, called when a local description is set
     *
     * @param description the local description
     */
    protected abstract fun onLocalDescriptionCreated(description: SessionDescription?)

    /**
     * Update and notify a change, without a description the observer is reset
     *
     * @param description
     */
    fun init(description: SessionDescription? = null) {
        // The flag is set before the hook runs, so the set it triggers is seen as remote in
        // onSetSuccess.
        hasSessionDescription = (description != null)
        storeDescription(description)
        onDescriptionChanged(description)
    }


    /**
     * Handle what to do when onCreateFailure report of SdpObserver
     *
     * @param cause the cause
     */
    override fun onCreateFailure(cause: String?) {
        // Every SdpObserver callback moves to the core thread, so the stored description and flag
        // are only touched there.
        AsyncExecutor.runOnCoreThread {
            notifyError("Failed to create a session description!! Reason of failure: $cause")
        }
    }

    /**
     * Handle what to do when onCreateSuccess report of SdpObserver
     *
     * @param description the session description
     */
    override fun onCreateSuccess(description: SessionDescription?) = AsyncExecutor.runOnCoreThread {
        // A null created description is reported and leaves the flag and the stored description
        // unchanged.
        if (checkDescriptionNull(description)) return@runOnCoreThread
        // Clearing the flag makes the following setLocalDescription success count as a local
        // apply.
        clearHasDescription()
        storeDescription(description)
        // The subclass gets the filtered stored description, not the raw one passed in.
        onLocalDescriptionCreated(sessionDescription)
    }

    /**
     * Handle what to do when onSetFailure report of SdpObserver
     *
     * @param cause the cause
     */
    override fun onSetFailure(cause: String?) = AsyncExecutor.runOnCoreThread {
        notifyError("Failed to set a session description!! Reason of failure: $cause")
    }

    /**
     * Handle what to do when onSetSuccess report of SdpObserver
     */
    override fun onSetSuccess() = AsyncExecutor.runOnCoreThread {
        // Remote path: report the apply, then let the subclass continue, such as creating an
        // answer. Local path: report the stored description as applied.
        when {
            hasSessionDescription -> {
                callback.onRemoteDescriptionApplied(getPeerConnection())
                onRemoteDescriptionSet(sessionDescription)
            }
            else -> notifyDescriptionReady()
        }
    }
}
