/*
 * Manages one WebRTC peer connection for a stream, built on the peer connection that the base
 * constructor creates. Construction registers a stats provider under a random session id. It also
 * wraps the connection in a negotiator whose offer constraints follow the audio and video flags.
 * Offers start from requestOffer(true) or addStream, and incoming offers and answers both become
 * remote descriptions on the negotiator. Stream events reach the listener on the core thread. An
 * ICE disconnection can schedule a delayed ICE restart. dispose releases the listener, negotiator,
 * scope, stats registration and connection.
 */
package app.peerconnection

import app.webrtc.session.SessionCallback
import app.config.Configuration as Configuration2
import app.config.Stream
import z8.AsyncExecutor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import listeners.ConnectionConfig
import listeners.StreamObserver as PeerConnectionListener
import app.mapping.StreamMappers
import app.webrtc.sdp.PeerSession
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import app.camera2.PeerConnectionWrapper
import stats.MediaManager
import java.util.UUID

internal class PeerConnectionAgent(
    stream: Stream,
    private val initiator: Boolean,
    iceServer: List<PeerConnection.IceServer>?,
    audio: Boolean,
    video: Boolean,
    sessionCallback: SessionCallback?,
    streamMappers: StreamMappers?,
    private var listener: PeerConnectionListener?,
    override val observer: ConnectionConfig

) : IceCandidateAgent(stream, iceServer, observer) {

    var negotiator: PeerSession? = null
        private set
    /**
     * Lazy, so the same UUID is used to register and to unregister with MediaManager.
     */
    private val sessionId by lazy { UUID.randomUUID().toString() }
    private var iceRestartJob: Job? = null

    // While set, an initiating agent does not restart ICE after a disconnection
    private var initiatorSkipsIceRestart = true

    /**
     * Runs the delayed ICE restart jobs and is cancelled in dispose, after which no restart job
     * can run its body.
     */
    private val scope by lazy { CoroutineScope(Dispatchers.Default) }


    init {
        // The provider asks whatever peerConnection holds at call time, so after dispose nulls it
        // the callback is never invoked.
        MediaManager.register(sessionId) { callback -> peerConnection?.getStats({ callback(it) }, null) }
        // If the base constructor failed to create the connection it leaves it null, and this `!!`
        // then throws. The flags are written as the strings "true" or "false".
        negotiator = PeerConnectionWrapper(peerConnection!!, MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "$audio"))
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "$video"))
        }, sessionCallback, streamMappers, this)
    }

    /**
     * Ignored; incoming media is handled through onAddStream.
     */
    override fun onTrack(transceiver: RtpTransceiver?) {}

    /**
     * A false argument does nothing.
     */
    override fun requestOffer(offer: Boolean) {
        if (offer) negotiator?.createOffer()
    }

    /**
     * Offers and answers take the same path; once dispose has cleared the negotiator, both are
     * dropped.
     */
    override fun handleOffer(sessionDescription: SessionDescription?) {
        negotiator?.setRemoteDescription(sessionDescription)
    }

    override fun handleAnswer(sessionDescription: SessionDescription?) {
        negotiator?.setRemoteDescription(sessionDescription)
    }

    /**
     * Replaces the mediaStream of localStream with the added stream and passes that same Stream
     * object to the listener, on the core thread.
     */
    override fun onAddStream(stream: MediaStream?) {
        AsyncExecutor.runOnCoreThread {
            localStream.mediaStream = stream
            listener?.onStreamAdded(localStream)
        }
    }

    override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
        Configuration2.logger?.info(1, message = "onIceConnectionChange")
        Configuration2.logger?.debug(1, message = "onIceConnectionChange state=$state")
        // Any new state cancels a pending restart first. A DISCONNECTED followed by CONNECTED
        // within 2 s aborts the restart, and a repeated DISCONNECTED restarts the 2 s wait.
        iceRestartJob?.cancel()
        when (state) {
            PeerConnection.IceConnectionState.DISCONNECTED -> {
                // Returns only after the cancel above, so a pending job is still cancelled.
                if (initiator && initiatorSkipsIceRestart) return
                iceRestartJob = scope.launch {
                    delay(2000)
                    AsyncExecutor.runOnCoreThread {
                        // dispose may cancel the scope between the delay and this core-thread run;
                        // the restart is skipped in that case.
                        if (!scope.isActive) return@runOnCoreThread
                        Configuration2.logger?.debug(1, message = "restartIce")
                        negotiator?.restartIce()
                    }
                }
            }
            else -> {}
        }
    }

    override fun onRemoveStream(stream: MediaStream?) {
        AsyncExecutor.runOnCoreThread {
            Configuration2.logger?.warn(1, message = "MediaStream $stream got removed from peerConnection")
            // The listener gets localStream, not the removed stream argument.
            listener?.onStreamRemoved(localStream)
        }
    }


    /**
     * Listener and negotiator are cleared before closing so late callbacks do nothing.
     * peerConnection is set to null only when close does not throw.
     */
    override fun dispose(restartIce: Boolean) {
        super.dispose(restartIce)
        listener = null
        negotiator = null
        scope.cancel()
        Configuration2.logger?.info(1, message = "Disposing peerConnection...")
        MediaManager.unregister(sessionId)
        try {
            peerConnection?.close()
            peerConnection = null
            Configuration2.logger?.info(1, message = "PeerConnection disposed")
        } catch (throwable: Throwable) {
            Configuration2.logger?.warn(1, message = "PeerConnection failed to dispose ${throwable.localizedMessage}")
        }
    }

    fun addStream(stream: Stream, peerSocketId: String?) {
        // Both fields are updated even when the method returns early below.
        localStream = stream
        this.peerSocketId = peerSocketId
        Configuration2.logger?.info(2, message = "Add stream to peerConnection")
        Configuration2.logger?.debug(2, message = "Adding to peerConnection stream =$stream for peerSocket= $peerSocketId")
        if (stream.mediaStream == null) {
            Configuration2.logger?.warn(1, message = "MediaStream was null stream= $stream")
            return
        }
        // When addStream throws, the error is reported and an offer is still created.
        try {
            peerConnection?.addStream(stream.mediaStream)
        } catch (_: Throwable) {
            Configuration2.logger?.warn(1, message = "MediaStream got removed from peerConnection")
            observer.onError(this, "MediaStream has been disposed")
        }
        Configuration2.logger?.info(2, message = "Create offer")
        negotiator?.createOffer()
    }

    companion object
}
