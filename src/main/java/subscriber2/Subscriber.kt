/*
 * Manages one remote stream subscription over a Licode signaling channel and a peer connection
 * agent. subscribe() moves to SUBSCRIBING, registers channelListener, builds or reuses the agent
 * and emits "subscribe" on the socket; the success callback, onSubscribeSuccess, requests an offer
 * and moves to SUBSCRIBED. Handshake messages for this stream go from the channel to the agent
 * through handleMessage, and the agent's replies go back through connectionConfig only while
 * SUBSCRIBING or SUBSCRIBED. Encoding changes update mute and screenshare flags on the stream and
 * its parent and notify observers. unsubscribe, fail and dispose end in clearAndSetState, which
 * does nothing once the state is FAILED or DISPOSED.
 */
package subscriber2

import app.config.Configuration as CoreLogging
import app.config.Stream
import app.options.MediaOptions
import app.peerconnection.PeerConnectionAgent
import app.peerconnection.PeerConnectionAgentBase
import listeners.ConnectionConfig
import listeners.StreamObserver
import app.rtc.FrameRateMeter
import z8.AsyncExecutor
import z8.json as jsonConverter
import app.webrtc.session.RoomInfo
import app.webrtc.session.RouteType
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonPrimitive
import licode.ChannelListener
import licode.LicodeChannel
import networking.models.LicodeHandshakeMessage
import networking.models.PublishedStreamDescription
import networking.models.RoomProperties
import networking.models.StreamConfig
import observer.ObserverCollection as ObserverInvocationHandler
import org.json.JSONObject
import subscriber.SubscriberListener
import subscriber.ObservableSubscriberListener as SubscriberObserverCollection
import subscriber.SubscriberState
import java.lang.reflect.Proxy
import java.util.UUID

internal class Subscriber(
    public override var stream: Stream,
    @Transient private val roomInfo: RoomInfo?,
    @Transient private var licodeChannel: LicodeChannel?
) : SubscriberApi {

    /**
     * Random per instance and created on first read; equals and hashCode use only this value, so
     * two Subscribers for the same stream are never equal.
     */
    override val id: String by lazy { UUID.randomUUID().toString() }

    /**
     * The shown transitions are UN_SUBSCRIBED to SUBSCRIBING to SUBSCRIBED, back through
     * UN_SUBSRIBING to UN_SUBSCRIBED, and FAILED or DISPOSED set by clearAndSetState.
     */
    override var state: SubscriberState = SubscriberState.UN_SUBSCRIBED
        private set

    // Observer calls are dispatched through a dynamic proxy on the async executor
    @Transient
    internal var observers: SubscriberObserverCollection = Proxy.newProxyInstance(
        SubscriberObserverCollection::class.java.classLoader,
        arrayOf(SubscriberObserverCollection::class.java),
        ObserverInvocationHandler<SubscriberObserverCollection>(AsyncExecutor.executor)
    ) as SubscriberObserverCollection
        private set

    /**
     * Starts from the stream's flags at construction; changeOptions then mutates this same object
     * in place rather than replacing it.
     */
    override var options: MediaOptions = MediaOptions(stream.hasAudio, stream.hasVideo)
        private set

    // What the stream offers; changeOptions narrows stream.hasAudio and hasVideo, never these.
    private val offersAudio = stream.hasAudio
    private val offersVideo = stream.hasVideo

    @Transient
    private var peerConnectionAgent: PeerConnectionAgentBase? = null
    /**
     * Read only in onEncodingChanged: while a flag is true, the mute change is still applied to
     * the stream, but observers get no mute callback for it. Both start false.
     */
    private var forceAudioUpdate = false
    private var forceVideoUpdate = false
    /**
     * Added to the channel in subscribe and removed in unsubscribe; only the failure, signaling
     * and encoding callbacks act, and the rest are empty.
     */
    private val channelListener: ChannelListener = object : ChannelListener {
        override fun onConnected() {
        }

        override fun onDisconnected() {
        }

        override fun onReconnecting() {
        }

        override fun onConnectionError(reason: String?) {
        }

        override fun onStreamAdded(stream: Stream) {
        }

        override fun onReadyToStream(streamId: String, peerSocket: String) {
        }

        override fun onStreamSubscribed(streamId: String, peerSocket: String, label: String) {
        }

        override fun onStreamRemoved(streamId: String) {
        }

        override fun onStreamFailed(streamId: String?) {
            // The channel serves several streams, so failures for any other streamId are ignored.
            if (streamId != stream.streamId) return
            CoreLogging.logger?.info(4, message = "Subscriber did not connect to room.")
            CoreLogging.logger?.debug(4, message = "Subscriber = ${this@Subscriber} did not connect to room.")
            fail("Subscriber failed to connect to the room.")
        }

        override fun onSignalingMessage(message: LicodeHandshakeMessage) {
            handleMessage(message)
        }

        override fun onPeerLeft(streamId: String?, socketId: String) {
        }

        override fun onRoomJoined(properties: RoomProperties, streams: HashMap<String, Stream>) {
        }

        // Mirrors server-side encoding state onto the stream and its parent, so the parent's flags
        // are the reference for detecting a real change.
        override fun onEncodingChanged(streamId: String, config: StreamConfig, peerSocket: String?) {
            if (stream.streamId != streamId) return

            // Skipped for a track that changeOptions turned off. With no parent, null never equals
            // the Boolean, so the mute is applied and reported on every encoding event.
            if (stream.hasAudio) {
                if (stream.parent?.audioMuted != config.audioMuted) {
                    stream.parent?.applyAudioMuted(config.audioMuted)
                    stream.applyAudioMuted(config.audioMuted)

                    if (!forceAudioUpdate) {
                        observers.onAudioMuted(this@Subscriber, config.audioMuted)
                    }
                }
            }

            if (stream.hasVideo) {
                if (stream.parent?.videoMuted != config.videoMuted) {
                    stream.parent?.applyVideoMuted(config.videoMuted)
                    stream.applyVideoMuted(config.videoMuted)

                    // The frame rate meter is stopped while video is muted so no quality reports
                    // are produced, and it restarts on unmute.
                    if (config.videoMuted) {
                        throttlingStrategy.stop(stream)
                    } else {
                        throttlingStrategy.start(stream)
                    }

                    if (!forceVideoUpdate) {
                        observers.onVideoMuted(this@Subscriber, config.videoMuted)
                    }
                }
            }

            // With no parent, null never equals config.screen, so screenshare is set and
            // onVideoEnabled fires with the screen flag each time.
            if (stream.parent?.screenshare == config.screen) return

            stream.parent?.screenshare = config.screen
            stream.screenshare = config.screen
            observers.onVideoEnabled(this@Subscriber, config.screen)
        }
    }
    /**
     * Each measurement the meter reports (width, height, fps) is forwarded unchanged to observers
     * as a quality change.
     */
    private val throttlingStrategy: FrameRateMeter = FrameRateMeter { width, height, fps ->
        observers.onQualityChanged(this@Subscriber, width, height, fps)
    }

    /**
     * Handed to the agent; onStreamAdded replaces this.stream with the incoming stream, so later
     * streamId checks compare against the new object.
     */
    private val streamObserver: StreamObserver = object : StreamObserver {
        override fun onStreamRemoved(stream: Stream) {
            throttlingStrategy.stop(stream)
        }

        override fun onStreamAdded(newStream: Stream) {
            this@Subscriber.stream = newStream
            observers.onStreamAdded(this@Subscriber)
            throttlingStrategy.start(newStream)
        }
    }

    private var connectionConfig: ConnectionConfig = object : ConnectionConfig {
        override fun onError(agent: PeerConnectionAgentBase, reason: String) {
            fail(reason)
        }

        override fun onSignalingMessage(agent: PeerConnectionAgentBase, message: LicodeHandshakeMessage) {
            // Outgoing handshake messages are dropped once the subscriber is unsubscribing,
            // unsubscribed, failed or disposed.
            if (state != SubscriberState.SUBSCRIBING && state != SubscriberState.SUBSCRIBED) {
                return
            }
            licodeChannel?.sendSignalingMessage(message)
        }

        // Negotiation start and end are reported to observers as audio enabled true and false
        // respectively.
        override fun onNegotiationStarted(agent: PeerConnectionAgentBase) {
            observers.onAudioEnabled(this@Subscriber, true)
        }

        override fun onNegotiationEnded(agent: PeerConnectionAgentBase) {
            observers.onAudioEnabled(this@Subscriber, false)
        }
    }

    override fun subscribe(): subscriber.Subscriber {
        // Broadcasts are rejected; unsubscribe does nothing here unless the state is already
        // SUBSCRIBING or SUBSCRIBED, and the state then becomes FAILED with the reason reported.
        if (stream.broadcast) {
            CoreLogging.logger?.error(4, message = "Subscribing failed, you can't subscribe to a broadcast")
            unsubscribe()
            clearAndSetState(SubscriberState.FAILED, FailureClearAction(this, reason = "subscription failed, you can't subscribe to a broadcast"))

            return this
        }

        state = SubscriberState.SUBSCRIBING
        observers.onStateChanged(this, state)
        CoreLogging.logger?.info(4, message = "subscribing...")

        licodeChannel?.addObserver(channelListener)
        // Reapplies the current options so the stream's audio and video flags are narrowed and
        // mute applied before the agent reads them.
        changeOptions(options)
        stream.mediaStream = null

        // An agent from an earlier subscribe call is reused. The second argument is true unless
        // roomInfo reports a ROUTED room, which includes the case where roomInfo is null.
        val pca = peerConnectionAgent ?: PeerConnectionAgent(
            stream,
            roomInfo?.roomType != RouteType.ROUTED,
            roomInfo?.iceServers,
            options.audio,
            options.video,
            null,
            null,
            streamObserver,
            connectionConfig
        )

        peerConnectionAgent = pca

        // Without a channel or socket nothing is emitted and the state stays SUBSCRIBING.
        licodeChannel?.let { channel ->
            val success: (Any?) -> Unit = { onSubscribeSuccess() }
            val failure: (String) -> Unit = { reason ->
                CoreLogging.logger?.error(4, message = "Subscribing failed with reason = $reason")
                fail("subscription failed")
            }
            channel.socket?.let { socket ->
                val description = PublishedStreamDescription()
                description.audio = JsonPrimitive(stream.hasAudio)
                description.video = JsonPrimitive(stream.hasVideo)
                description.streamId = stream.streamId
                description.screen = stream.screenshare
                description.broadcast = stream.broadcast
                // Mute flags go into the request only when the options carry muteOptions.
                options.muteOptions?.let { muteOptions ->
                    description.audioMuted = muteOptions.audioMuted
                    description.videoMuted = muteOptions.videoMuted
                }
                // Sends the description as JSON plus an empty options object; the callback calls
                // onSubscribeSuccess on success or fail on failure.
                socket.emit(
                    "subscribe",
                    JSONObject(jsonConverter.encodeToString(description)),
                    JSONObject(),
                    LicodeChannel.SubscribeCallback(channel, success, failure)
                )
            }
        }

        return this
    }

    override fun dispose() {
        CoreLogging.logger?.info(4, message = "dispose subscriber")
        CoreLogging.logger?.debug(4, message = "disposing $this")

        // Unsubscribing first tells the server while the channel is still set, because
        // clearAndSetState then drops the channel.
        unsubscribe()
        clearAndSetState(SubscriberState.DISPOSED, action = {
            observers.clear()

            CoreLogging.logger?.info(4, message = "subscriber disposed")
        })
    }

    override fun changeOptions(newOptions: MediaOptions): subscriber.Subscriber {
        // Options can only narrow what the stream offers. For example, if the stream offered no
        // video and newOptions.video is true, video stays false.
        this.options.audio = offersAudio && newOptions.audio
        this.options.video = offersVideo && newOptions.video
        this.options.muteOptions = newOptions.muteOptions

        // The stream's flags take the narrowed values while offersAudio and offersVideo keep the
        // originals. Example: audio offered, changeOptions(audio=false) sets hasAudio false, and a
        // later changeOptions(audio=true) gives true again.
        stream.hasAudio = options.audio
        stream.hasVideo = options.video

        // A null muteOptions leaves the stream's current mute state untouched.
        options.muteOptions?.let { muteOptions -> stream.applyAudioMuted(muteOptions.audioMuted) }
        options.muteOptions?.let { muteOptions -> stream.applyVideoMuted(muteOptions.videoMuted) }

        CoreLogging.logger?.debug(4, message = "Changed subscriber stream options $stream")

        return this
    }

    /**
     * The enabled flag is inverted into a mute request on the stream.
     */
    override fun setAudioEnabled(enabled: Boolean) {
        stream.muteAudio(!enabled)
    }

    override fun setVideoEnabled(enabled: Boolean) {
        stream.muteVideo(!enabled)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Subscriber

        if (id != other.id) return false

        return true
    }

    override fun unsubscribe() {
        // Does nothing unless SUBSCRIBED or SUBSCRIBING, so repeated calls, and the call inside
        // fail after clearing, return at once.
        if (state != SubscriberState.SUBSCRIBED && state != SubscriberState.SUBSCRIBING) {
            return
        }

        CoreLogging.logger?.info(4, message = "subscriber unsubscribing...")

        state = SubscriberState.UN_SUBSRIBING
        observers.onStateChanged(this, state)

        // Restores the stream's mute and screenshare flags from its parent, with false when there
        // is no parent.
        stream.applyVideoMuted(stream.parent?.videoMuted ?: false)
        stream.applyAudioMuted(stream.parent?.audioMuted ?: false)
        stream.screenshare = stream.parent?.screenshare ?: false

        // "unsubscribe" is emitted only when both socket and streamId exist; the state reaches
        // UN_SUBSCRIBED without waiting for any reply.
        licodeChannel?.socket?.let { socket ->
            stream.streamId?.let { streamId ->
                socket.emit("unsubscribe", streamId, LicodeChannel.UnsubscribeCallback())
            }
        }

        licodeChannel?.removeObserver(channelListener)
        state = SubscriberState.UN_SUBSCRIBED
        observers.onStateChanged(this, state)
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun addObserver(listener: SubscriberListener): subscriber.Subscriber {
        observers.add(listener)

        return this
    }

    override fun removeObserver(listener: SubscriberListener): subscriber.Subscriber {
        observers.remove(listener)

        return this
    }

    /**
     * Unsubscribes before clearing so the server is told while the channel is still set.
     */
    internal fun fail(reason: String) {
        unsubscribe()
        clearAndSetState(SubscriberState.FAILED, FailureClearAction(this, reason))
    }

    override fun toString(): String {
        return "Subscriber(" +
                "id=$id, " +
                "stream=$stream, " +
                "state=$state, " +
                "options=$options, " +
                "licodeChannel=$licodeChannel, " +
                "roomInfo=$roomInfo, " +
                "peerConnectionAgent=$peerConnectionAgent, " +
                "bandwidthThrottlingStrategy=${null}" +
                ")"
    }

    /**
     * Action that executes when subscription is failed.
     */
    private class FailureClearAction(
        private val subscriber: Subscriber,
        private val reason: String
    ) : () -> Unit {
        /**
         * The error is delivered before the observers are cleared, so listeners receive the reason
         * and nothing after it.
         */
        override fun invoke() {
            subscriber.observers.onErrorReceived(subscriber, reason)
            subscriber.observers.clear()
        }
    }

    /**
     * Clears Subscriber and sets to new state.
     */
    private fun clearAndSetState(newState: SubscriberState, action: () -> Unit) {
        // Clearing happens at most once; a later fail or dispose only logs a warning.
        if (state == SubscriberState.FAILED || state == SubscriberState.DISPOSED) {
            CoreLogging.logger?.warn(4, message = "subscriber already cleared")
            return
        }

        CoreLogging.logger?.info(4, message = "subscriber clearing...")

        // Setting licodeChannel to null below means a late onSubscribeSuccess reports an error and
        // later unsubscribe calls emit nothing.
        peerConnectionAgent?.dispose()
        observers.onAudioEnabled(this, false)

        state = newState
        observers.onStateChanged(this, state)

        licodeChannel = null
        stream.mediaStream = null

        // The action runs last so observers see the new state before any clearing it does.
        action()
    }

    /**
     * Returns whether the message was forwarded to the agent; the agent must already exist, which
     * subscribe ensures.
     */
    private fun handleMessage(message: LicodeHandshakeMessage): Boolean {
        if (state == SubscriberState.DISPOSED || state == SubscriberState.FAILED) return false
        if (message.streamId != stream.streamId) {
            return false
        }

        CoreLogging.logger?.debug(4, message = "Subscriber received a licode message ${message.msgOrMess}")
        peerConnectionAgent!!.handleHandshakeMessage(message)

        return true
    }

    /**
     * A null channel means the subscriber was cleared before the server answered, so only an error
     * is reported. The state check ignores a success arriving after unsubscribe. requestOffer gets
     * true only for ROUTED rooms.
     */
    internal fun onSubscribeSuccess() {
        if (licodeChannel == null) {
            observers.onErrorReceived(this, "Failed to subscribe!")
            return
        }

        if (state != SubscriberState.SUBSCRIBING) return

        peerConnectionAgent?.requestOffer(roomInfo?.roomType == RouteType.ROUTED)

        state = SubscriberState.SUBSCRIBED
        observers.onStateChanged(this, state)

        CoreLogging.logger?.debug(4, message = "Subscriber ${this} subscribed")
    }
}
