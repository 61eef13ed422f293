/*
 * Abstract base that creates the PeerConnection with Plan B semantics during construction and
 * registers itself as that connection's observer. Incoming handshake messages are routed by type
 * to abstract handlers for answers, offers and candidates. Local descriptions go back out through
 * observer.onSignalingMessage, tagged with the stream id and peer socket id. Callbacks that name a
 * connection other than the current one are ignored. updateSenderEncodings turns sender encodings
 * on or off from mute flags.
 */
package app.peerconnection

import app.config.Configuration as Configuration2
import app.config.Stream
import z8.AsyncExecutor
import app.rtc.WebRtcFactories
import networking.models.AnswerHandshakeMessage
import networking.models.CandidateHandshakeMessage
import networking.models.LicodeCandidate
import networking.models.LicodeHandshakeMessage
import networking.models.OfferHandshake
import networking.models.StreamConfig
import listeners.ConnectionConfig
import app.webrtc.peer.PeerObserver
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

/**
 * localStream and peerSocketId are read when outgoing messages are built, so changes made by
 * subclasses show up in later messages.
 */
internal abstract class PeerConnectionAgentBase(localStream: Stream, iceServers: List<PeerConnection.IceServer>?, open val observer: ConnectionConfig) : PeerObserver, PeerConnection.Observer {

    var localStream: Stream = localStream

    var peerConnection: PeerConnection? = null

    var peerSocketId: String? = null

    var negotiationInProgress = false

    init {
        // On failure the error is logged and reported, and peerConnection stays null for
        // subclasses to deal with.
        try {
            Configuration2.logger?.info(1, message = "Creating peerConnection...")
            peerConnection = peerConnection ?: WebRtcFactories.peerConnectionFactory.createPeerConnection(PeerConnection.RTCConfiguration(iceServers).apply { sdpSemantics = PeerConnection.SdpSemantics.PLAN_B }, this)
            Configuration2.logger?.info(1, message = "PeerConnection created")
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
            observer.onError(this, "Failed to create a peerConnection")
        }
    }

    abstract fun requestOffer(offer: Boolean)

    override fun onRenegotiationNeeded(pc: PeerConnection) {
    }

    /**
     * Matching against the current connection drops callbacks after dispose has nulled it. Errors
     * are delivered on the core thread, while descriptions are sent on the calling thread.
     */
    final override fun onError(pc: PeerConnection, message: String) {
        if (pc == peerConnection) AsyncExecutor.runOnCoreThread { observer.onError(this, message) }
    }

    final override fun onLocalDescriptionApplied(pc: PeerConnection, description: SessionDescription?) {
        if (pc == peerConnection) observer.onSignalingMessage(this, LicodeHandshakeMessage(localStream.streamId, description, peerSocketId))
    }

    abstract fun handleAnswer(sessionDescription: SessionDescription?)

    abstract fun handleOffer(sessionDescription: SessionDescription?)

    fun handleHandshakeMessage(message: LicodeHandshakeMessage) {
        val erizoMessage = message.msgOrMess
        // Taken from every message, including ones of unhandled types.
        peerSocketId = message.peerSocket
        Configuration2.logger?.info(1, message = "Received a licodeHandshakeMessage...")
        Configuration2.logger?.debug(1, message = "Received licodeHandshakeMessage for peerSocket= $peerSocketId  with content= $erizoMessage")
        when (erizoMessage) {
            is AnswerHandshakeMessage -> handleAnswer(erizoMessage.getSessionDescription())
            is OfferHandshake -> handleOffer(erizoMessage.getSessionDescription())
            is CandidateHandshakeMessage -> erizoMessage.candidate?.let { handleIceCandidate(it) }
            else -> {}
        }
    }

    abstract fun handleIceCandidate(candidate: LicodeCandidate)

    /**
     * No-op by default; subclasses do the cleanup.
     */
    open fun dispose(restartIce: Boolean = true) {}

    /**
     * Mute flags invert into encoding.active. For example, videoMuted=true sets every video
     * encoding inactive, while audio encodings follow audioMuted. Each kind is set in its own
     * runCatching, so a failing sender does not stop the other kind or the remaining senders.
     */
    fun updateSenderEncodings(config: StreamConfig) {
        AsyncExecutor.runOnCoreThread {
            peerConnection.let { peerConnection ->
                peerConnection?.senders?.forEach {
                    runCatching {
                        if (it.track()?.kind() == "video") {
                            val parameters = it.parameters
                            parameters.encodings?.forEach { encoding -> if (encoding != null) encoding.active = !config.videoMuted }
                            it.setParameters(parameters)
                        }
                    }
                    runCatching {
                        if (it.track()?.kind() == "audio") {
                            val parameters = it.parameters
                            parameters.encodings?.forEach { encoding -> if (encoding != null) encoding.active = !config.audioMuted }
                            it.setParameters(parameters)
                        }
                    }
                }
            }
        }
    }

    /**
     * Callable that sends one local candidate. It reads the agent's streamId and peerSocketId when
     * invoked, not when constructed.
     */
    internal class IceCandidateSender(private val candidate: LicodeCandidate, private val agent: IceCandidateAgent) : () -> Unit {

        override fun invoke() {
            Configuration2.logger?.debug(1, message = "sendIceCandidate candidate: $candidate")
            agent.observer.onSignalingMessage(agent, LicodeHandshakeMessage(agent.localStream.streamId, candidate, agent.peerSocketId))
        }
    }
}
