/*
 * Publishes one local capturer's audio and video to a signalling room, with one
 * PeerConnectionAgent per remote peer socket. setCapturer adopts the capturer's stream and watches
 * its state flow. publish sends a "publish" request over the signalling channel, and the channel
 * listener then creates, feeds and disposes agents as the server reports ready, left or failed
 * peers. State goes from UN_PUBLISHED to PUBLISHING and PUBLISHED, back through UN_PUBLISHING on
 * unpublish, and ends in FAILED or DISPOSED, after which clearing is not repeated. setCapturer
 * must run before publish, and the channel must be CONNECTED when publish is called.
 */
package publisher

import app.call.device.isSeenBySomeone
import app.call.device.isSeenBySomeoneFlow
import app.config.Configuration
import app.config.Labeled
import app.config.Stream
import app.mapping.ConnectionState
import app.mapping.StreamMappers
import app.peerconnection.PeerConnectionAgent
import app.peerconnection.PeerConnectionAgentBase
import app.webrtc.session.RoomInfo
import app.webrtc.session.RoomUser
import app.webrtc.session.RouteType
import audio.monitor.AudioCapturer
import capture.Capturer
import capture.isCameraCapturer
import capture.isScreenCapturer
import errors.PublishException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.serialization.serializer
import licode.ChannelListener
import licode.LicodeChannel
import listeners.ConnectionConfig as PeerObserver
import listeners.StreamObserver
import networking.models.LicodeHandshakeMessage
import networking.models.RoomProperties
import networking.models.StreamConfig
import observer.ObserverCollection
import app.options.MediaMuteOptions
import app.options.MediaOptions
import org.json.JSONObject
import publication.api.Publication
import publication.api.PublicationListener
import publication.api.PublicationObserver
import publication.api.PublisherState
import z8.AsyncExecutor
import z8.json as defaultJson
import z8.AsyncExecutor.runOnCoreThread
import videocapture.VideoController
import java.lang.reflect.Proxy
import java.util.UUID

/**
 * Publishes the audio and video of a capturer to a room.
 */
internal class PublisherImpl(override val user: Labeled, private var licodeChannel: LicodeChannel?) :
    PublisherInternal {
    /**
     * No-op stream callbacks, handed to every PeerConnectionAgent that publishStream creates.
     */
    private val streamObserver: StreamObserver = object : StreamObserver {
        override fun onStreamAdded(stream: Stream) {}
        override fun onStreamRemoved(stream: Stream) {
        }
    }

    /**
     * Set only by setCapturer, so every reader outside it checks isInitialized first or relies on
     * publish having required a capturer.
     */
    override lateinit var stream: Stream
    override val peerId: Stream get() = stream
    /**
     * Generated once on first access; equals and hashCode compare only this value.
     */
    override val id: String by lazy { UUID.randomUUID().toString() }
    private var roomInfo: RoomInfo? = null
    /**
     * Written only through setState; each transition below is followed by an onStateChanged
     * notification.
     */
    override var state: PublisherState = PublisherState.UN_PUBLISHED
        private set
    override var options: MediaOptions = MediaOptions()
        private set
    /**
     * Reset to false when the publisher is cleared; publishStream reads its own parameter of the
     * same name, not this field.
     */
    private var readyToStream = false

    /**
     * One agent per remote peer socket this stream is sent to; entries are matched by peerSocketId
     * when signalling messages, encoding changes and departures arrive.
     */
    private val peerConnectionAgents: MutableList<PeerConnectionAgentBase> = mutableListOf()

    /**
     * The capturer whose stream is published; its state changes start, stop or update the stream.
     */
    override var capturer: Capturer? = null
        private set
    /**
     * Collector of the capturer's state flow; cancelled when a new capturer is collected and when
     * the publisher is cleared.
     */
    private var capturerJob: Job? = null

    /**
     * Receives negotiation, signalling and error events from every agent in peerConnectionAgents.
     */
    private val agentObserver: PeerObserver

    /**
     * Listens to the signalling messages/responses
     */
    private val licodeListener: ChannelListener

    /**
     * Both listeners are built here but only read observers, state and the agent list when a
     * callback runs, after construction has finished.
     */
    init {
        this.licodeListener = object : ChannelListener {
            override fun onSignalingMessage(message: LicodeHandshakeMessage) {
                handleLicodeMessage(message)
            }

            override fun onConnected() {

            }


            override fun onDisconnected() {

            }

            override fun onReconnecting() {

            }

            override fun onConnectionError(reason: String?) {

            }


            // The server announcing our own stream while PUBLISHING completes publication:
            // onPublished is sent first, then the state becomes PUBLISHED and is announced.
            override fun onStreamAdded(stream: Stream) {
                if (
                    this@PublisherImpl.state == PublisherState.PUBLISHING &&
                    this@PublisherImpl.stream.streamId == stream.streamId
                ) {
                    this@PublisherImpl.observers.onPublished(this@PublisherImpl)
                    this@PublisherImpl.setState(PublisherState.PUBLISHED)
                    observers.onStateChanged(
                        this@PublisherImpl,
                        this@PublisherImpl.state
                    )
                }
            }


            /**
             * The signalling server is ready for the stream
             */
            override fun onReadyToStream(streamId: String, peerSocket: String) {
                // This callback can arrive before setCapturer has given the publisher a stream.
                if (!this@PublisherImpl::stream.isInitialized) {
                    return;
                }
                Configuration.logger?.debug(2, message = "onReadyToStream expected= ${this@PublisherImpl.stream.streamId} received=${streamId} current state =${this@PublisherImpl.state}")
                //if none of your streams is ready, then there is no need in going further
                if (this@PublisherImpl.stream.streamId != streamId)
                    return
                // A remote participant subscribed to this stream: someone sees it.
                this@PublisherImpl.isSeenBySomeone = true
                this@PublisherImpl.isSeenBySomeoneFlow.value = true
                // Passes readyToStream = true, so publishStream creates a new agent and starts
                // sending to peerSocket, unless the stream is neither broadcast nor screenshare.
                publishStream(
                    this@PublisherImpl,
                    true,
                    streamId,
                    peerSocket,
                    null
                )
            }

            override fun onStreamSubscribed(streamId: String, peerSocket: String, label: String) {}
            override fun onStreamRemoved(streamId: String) {}

            /**
             * Issues with the room server
             */
            override fun onStreamFailed(streamId: String?) {
                // Only a failure for this publisher's own stream is handled; fail unpublishes
                // first and then clears to FAILED.
                if (!this@PublisherImpl::stream.isInitialized || streamId != this@PublisherImpl.stream.streamId) {
                    return
                }
                Configuration.logger?.info(2, message = "Publisher did not connect to room.")
                Configuration.logger?.debug(2, message = "Publisher = " + this@PublisherImpl.toString() + " did not connect to room.")
                this@PublisherImpl.fail("Publisher failed to connect to the room.")
            }

            override fun onPeerLeft(
                streamId: String?,
                socketId: String
            ) {

                // Departures are ignored unless publication is under way or complete.
                if (this@PublisherImpl.state != PublisherState.PUBLISHING && this@PublisherImpl.state != PublisherState.PUBLISHED) {
                    return;
                }
                // Matches are gathered in a temporary list first, so the agent list is not changed
                // while it is being iterated.
                ArrayList<PeerConnectionAgentBase>().apply {
                    //we want to remove the forward peer connection
                    for (value in this@PublisherImpl.peerConnectionAgents) {
                        if (value.peerSocketId == socketId && value.localStream.streamId == streamId) {

                            this.add(value)
                        }
                    }
                    for (agent: PeerConnectionAgentBase in this) {

                        agent.dispose(false)

                        this@PublisherImpl.peerConnectionAgents.remove(agent)
                    }


                }
                // The state drops to UN_PUBLISHED after any handled departure, even when other
                // agents for other peers remain in the list.
                setState(PublisherState.UN_PUBLISHED);
                this@PublisherImpl.observers.onStateChanged(
                    this@PublisherImpl,
                    this@PublisherImpl.state
                )

            }

            override fun onRoomJoined(
                properties: RoomProperties,
                streams: HashMap<String, Stream>
            ) {

            }

            /**
             * Encoding change
             */
            override fun onEncodingChanged(
                streamId: String,
                config: StreamConfig,
                peerSocket: String?
            ) {
                // An encoding change without a peer socket cannot be mapped to an agent, so it is
                // dropped.
                if (peerSocket == null) {
                    return
                }
                // Every agent connected to that peer socket gets the new sender encodings; with no
                // match, nothing changes.
                ArrayList<PeerConnectionAgentBase>().apply {
                    for (value in this@PublisherImpl.peerConnectionAgents) {
                        if (value.peerSocketId == peerSocket) {
                            this.add(value)
                        }
                    }
                    for (agent: PeerConnectionAgentBase in this) {
                        agent.updateSenderEncodings(config)
                    }


                }
            }
        }
        //add our listener
        this.licodeChannel?.addObserver(licodeListener)
        this.agentObserver = object : PeerObserver {

            // Counts the agents currently negotiating. With two or more (say 2, the sum is 2 > 1),
            // observers were already told, so the media-state notice is sent only when this is the
            // sole negotiation.
            override fun onNegotiationStarted(agent: PeerConnectionAgentBase) {
                peerConnectionAgents.map {
                    if (it.negotiationInProgress) {
                        1
                    } else 0
                }.sum().also {
                    if (it > 1)
                        return
                }
                observers.updateMediaState(
                    this@PublisherImpl,
                    true
                )
            }

            override fun onNegotiationEnded(agent: PeerConnectionAgentBase) {
                // An agent that finishes negotiating after publication has stopped is disposed and
                // dropped from the list.
                if (
                    this@PublisherImpl.state != PublisherState.PUBLISHING &&
                    this@PublisherImpl.state != PublisherState.PUBLISHED&&peerConnectionAgents.contains(
                        agent
                    )) {
                    agent.dispose()
                    this@PublisherImpl.peerConnectionAgents.remove(agent)
                }
                // Observers hear media state false only once no agent is still negotiating.
                if (
                    peerConnectionAgents.any { it.negotiationInProgress }
                ) {
                    return
                }
                observers.updateMediaState(
                    this@PublisherImpl,
                    false
                )
            }

            override fun onSignalingMessage(
                agent: PeerConnectionAgentBase,
                message: LicodeHandshakeMessage
            ) {
                // Agent messages reach the signalling channel only while publication is under way
                // or complete.
                if (
                    this@PublisherImpl.state != PublisherState.PUBLISHING &&
                    this@PublisherImpl.state != PublisherState.PUBLISHED
                ) {
                    return;
                }
                this@PublisherImpl.licodeChannel?.sendSignalingMessage(message)
            }

            override fun onError(agent: PeerConnectionAgentBase, reason: String) {
                // With no room info the error is ignored. Only a ROUTED room fails the whole
                // publisher; in other rooms an agent error is not escalated here.
                val info = this@PublisherImpl.roomInfo ?: return
                if (info.roomType == RouteType.ROUTED) {
                    this@PublisherImpl.fail(reason)
                }
            }
        }
    }

    /**
     * Enables or disables the audio and video of the stream and notifies the change.
     */
    private fun updateMediaState(
        audio: Boolean? = null,
        video: Boolean? = null,
    ) {
        if (!this::stream.isInitialized) {
            return
        }
        // && skips the mute call when a flag is null. muteAudio and muteVideo take the inverse of
        // "enabled" and report whether they applied. Example: audio = true, video = null calls
        // muteAudio(false) only, so at most the audio notice is sent.
        val isHandled = audio != null && this.stream.muteAudio(!audio)
        val isVideoHandled = video != null && this.stream.muteVideo(!video)

        if (!isHandled && !isVideoHandled) {
            return
        }
        if (isHandled)
            this.observers.onAudioMuteChanged(
                this@PublisherImpl,
                this.stream.audioMuted
            )
        if (isVideoHandled)
            this.observers.onVideoMuteChanged(
                this@PublisherImpl,
                this.stream.videoMuted
            )

        // Only a PUBLISHED stream pushes its mute state to the server; before that, publishStream
        // sends it along while connecting.
        if (this.state == PublisherState.PUBLISHED)
            this.licodeChannel?.updateStream(this.stream)
    }


    /**
     * socket is written into the stream as its streamId. With readyToStream false it stops there,
     * so a non-routed publish only records the id and waits for onReadyToStream to supply a peer
     * socket.
     */
    private fun publishStream(
        publisherImpl: PublisherImpl,
        readyToStream: Boolean = false,
        socket: String,
        peerSocket: String? = null,
        agent: PeerConnectionAgent? = null,
    ) {
        val targetStream = publisherImpl.stream
        targetStream.streamId = socket
        if (!readyToStream) {
            Configuration.logger?.warn(2, message = "Publisher is not yet ready to stream")
            return
        }

        val licodeChannel = publisherImpl.licodeChannel
        // A stream that starts muted has its mute flags sent to the server before media flows.
        if (targetStream.audioMuted || targetStream.videoMuted) {

            licodeChannel?.updateStream(targetStream)

        }
        Configuration.logger?.info(2, message = "published ${targetStream}")
        val isPublishable =
            targetStream.broadcast || targetStream.screenshare
        // A stream that is neither broadcast nor screenshare gets no agent; observers just get a
        // media-state notice.
        if (!isPublishable) {

            publisherImpl.observers.updateMediaState(
                publisherImpl,
                true
            )
           return
        }

        var peerConnectionAgent = agent
        if (peerConnectionAgent == null) {

            // With no room info the type check is not ROUTED, so the agent is built as
            // peer-to-peer and with null ICE servers.
            val isP2P = publisherImpl.roomInfo?.roomType != RouteType.ROUTED
            peerConnectionAgent = PeerConnectionAgent(
                targetStream,
                isP2P,
                publisherImpl.roomInfo?.iceServers,
                false,
                false,
                null,
                null,
                publisherImpl.streamObserver,
                publisherImpl.agentObserver
            )


        }


        //start the agent accordingly
        peerConnectionAgent.addStream(
            targetStream,
            peerSocket
        )
        // The agent is kept so that later signalling, encoding changes and departures for its peer
        // socket can reach it.
        publisherImpl.peerConnectionAgents.add(peerConnectionAgent)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        // The javaClass check above ensures other is also a PublisherImpl, so this cast holds and
        // publishers compare by id alone.
        other as Publication

        if (id != other.id) return false

        return true
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun toString(): String {
        return "Publisher(id=$id, user=$user, stream=${if (this::stream.isInitialized) stream else null}, state=$state, options=$options, roomInfo=$roomInfo, licodeChannel=$licodeChannel, peerConnectionAgents=$peerConnectionAgents, capturer=$capturer, bandwidthThrottlingStrategy=${null})"
    }

    /**
     * If the capturer is set, i can publish in an instant
     */
    override fun publish(
        roomInfo: RoomInfo,
    ): Publication {
        // The room info is kept even when publishing is deferred, so a later Running capturer
        // state can call publish again with it.
        this.roomInfo = roomInfo
        if (capturer == null) {
            throw PublishException("Please set a capturer for the publisher!!")
        }

        val channel = licodeChannel
        // If the channel is missing or not CONNECTED, nothing is sent and the state stays as it
        // was.
        if (channel == null || channel.state != ConnectionState.CONNECTED) {
            Configuration.logger?.warn(2, message = "Call room.publish(Publisher) when the room has been connected, otherwise nothing will be streamed.")
            return this
        }
        // Repeated calls while publishing, published, failed or disposed do nothing.
        if (state != PublisherState.UN_PUBLISHED) {
            return this
        }


        // A stopped capturer defers publishing; the Running state in setCapturer's collector calls
        // publish later.
        if (capturer?.state?.value is Capturer.State.Stopped) {
            Configuration.logger?.warn(2, message = "You have requested to publish, while the capturer is not running.")
            return this
        }

        if (capturer?.stream == null) {
            observers.onError(this, "The capturer has been not be started yet!!!.")
            return this
        }
        // roomUser is set by setCapturer, so a stream adopted from a capturer takes this branch.
        if (this.stream.roomUser != null) {
            setState(PublisherState.PUBLISHING);
            observers.onStateChanged(
                this,
                state
            )
            Configuration.logger?.info(2, message = "publishing...")
            // The listener is removed before being added, so calling publish again does not
            // register it twice.
            licodeChannel?.also { channel ->
                channel.removeObserver(licodeListener)
                channel.addObserver(licodeListener)
                val socketInfo = stream.roomUser!!
                val publishingStream = this@PublisherImpl.stream
                // Run from the publish ack with the server's stream id. In a ROUTED room
                // readyToStream is true and an agent is started at once; otherwise publishStream
                // only stores the id.
                val onPublished: (String) -> Unit = { streamId ->
                    //now that we have a valid stream id mapping
                    publishStream(
                        this,
                        roomInfo.roomType == RouteType.ROUTED,
                        streamId

                    )
                }
                val onFailed: (String) -> Unit = { mes ->
                    fail(mes)
                }
                val request = StreamMappers.buildParams(socketInfo, publishingStream, roomInfo, null)
                // The request is serialized with kotlinx.serialization and re-parsed into a
                // JSONObject for the socket emit; the ack calls onPublished or onFailed.
                channel.socket?.emit(
                    "publish",
                    JSONObject(defaultJson.encodeToString(serializer(request.javaClass), request)),
                    JSONObject(),
                    LicodeChannel.PublishAck(channel, onPublished, onFailed)
                )
            }
            return this
        } else {
            observers.onError(this, "Failed to publish!")
        }
        return this
    }

    override fun unpublish() {
        // Only an active publication is torn down, so this is a no-op after fail, dispose or a
        // prior unpublish.
        if (state != PublisherState.PUBLISHED && state != PublisherState.PUBLISHING)
            return
        setState(PublisherState.UN_PUBLISHING);
        observers.onStateChanged(
            this,
            this.state
        )
        Configuration.logger?.info(2, message = "publisher unpublishing...")
        licodeChannel?.apply {
            // The server is told to unpublish only if a stream id was assigned.
            this@PublisherImpl.stream.streamId?.also {
                socket?.emit(
                    "unpublish", it, LicodeChannel.UnpublishAck()
                )
            }

        }
        //remove the signalling listeners
        this@PublisherImpl.licodeChannel?.removeObserver(this@PublisherImpl.licodeListener)
        // Agents are disposed here but stay in the list until clearWithState clears it.
        peerConnectionAgents.forEach {
            it.dispose()
        }
        observers.updateMediaState(this, false)
        setState(PublisherState.UN_PUBLISHED)
        observers.onStateChanged(
            this@PublisherImpl,
            state
        );
    }

    override fun dispose() {
        unpublish()
        // unpublish runs first so the server is told before the channel reference is dropped.
        // Observers are cleared only after clearWithState has sent its final DISPOSED notice.
        this.clearWithState(PublisherState.DISPOSED) {
            observers.clear()
            Configuration.logger?.info(2, message = "publisher disposed")
        }


    }

    /**
     * Runs at most once: after FAILED or DISPOSED it only logs. Example: fail followed by dispose
     * makes unpublish return at once (state FAILED) and this method warn.
     */
    private fun clearWithState(newState: PublisherState, onCleared: () -> Unit) {
        if (this.state == PublisherState.FAILED || state == PublisherState.DISPOSED) {
            Configuration.logger?.warn(2, message = "Publisher already cleared")
            return
        } else {
            Configuration.logger?.info(2, message = "clearing publisher...")
            this.capturer = null
            this.capturerJob?.cancel()
            peerConnectionAgents.clear()
            setState(newState)
            readyToStream = false
            this.licodeChannel?.removeObserver(licodeListener)
            // With the channel dropped, later publish calls only log a warning and return.
            this.licodeChannel = null
            observers.onStateChanged(
                this,
                state
            )
            onCleared.invoke()

        }
    }

    /**
     * Every call on this proxy, including add, remove and clear, is handed to an
     * ObserverCollection built with AsyncExecutor.executor, which stands in for all registered
     * listeners.
     */
    private val observers: PublicationObserver =
        Proxy.newProxyInstance(
            PublicationObserver::class.java.classLoader,
            arrayOf<Class<*>>(PublicationObserver::class.java),
            ObserverCollection<PublicationObserver>(AsyncExecutor.executor)
        ) as PublicationObserver

    fun setState(e: PublisherState) {
       state = e
    }

    /**
     * A publisher accepts one capturer: once one is set, later calls return without changes.
     */
    override fun setCapturer(capturer: Capturer, options: MediaMuteOptions?): Publication {
        if (this.capturer != null) {
            return this
        }
        this.capturerJob?.cancel()
        this.capturer = capturer
        // The flow is collected on Dispatchers.Default, but each state is handled on the core
        // thread, where the other state of this class is read and written.
        this.capturerJob = capturer.state.onEach {
            runOnCoreThread {
                // A capturer removed by clearing makes late state events do nothing.
                val currentCapturer = this@PublisherImpl.capturer ?: return@runOnCoreThread
                when (it) {
                    //the capturer is ready to stream
                    is Capturer.State.Running -> {
                        // A capturer that starts after publish was deferred triggers that publish
                        // now; otherwise Running syncs the mute flags from the capturer.
                        if (state == PublisherState.UN_PUBLISHED && roomInfo != null) {
                            this.publish(roomInfo!!)
                            return@runOnCoreThread
                        }
                        updateFromCapturer(this@PublisherImpl, currentCapturer)
                    }
                    is Capturer.State.Stopped.Error -> {
                        // when takes the first branch that matches, so Stopped.Error is tested
                        // before the general Stopped case. A capture error fails the publisher
                        // only when it is not UN_PUBLISHED.
                        if (this.state != PublisherState.UN_PUBLISHED)
                            this@PublisherImpl.fail(it.message)
                    }
                    is Capturer.State.Stopped -> {
                        // A screen capture that stops ends the share: its stream is unpublished.
                        if (isScreenCapturer(currentCapturer.video)) return@runOnCoreThread unpublish()
                        refreshFromCapturer(this@PublisherImpl, currentCapturer)
                    }
                    else -> {}
                }
            }

        }.launchIn(CoroutineScope(Dispatchers.Default))
        val audio = capturer.audio !=null;
        val video =  capturer.video !=null;
        this.stream = capturer.stream.also {
            // Only camera or screen video marks the stream as broadcast, which publishStream
            // requires before it creates an agent.
            it.broadcast = isCameraCapturer(capturer.video) || isScreenCapturer(capturer.video)
            it.roomUser = RoomUser(user.label)
        }
        // hasAudio and hasVideo come from whether the capturer has an audio or video source; the
        // optional mute options then set the initial mute flags.
        this.options = MediaOptions(audio = audio, video = video).also { it.muteOptions = options }
        this.stream.hasAudio = this.options.audio
        this.stream.hasVideo = this.options.video
        this.options.muteOptions?.also {
            this.stream.applyAudioMuted(it.audioMuted)
        }
        this.options.muteOptions?.also {
            this.stream.applyVideoMuted(it.videoMuted)
        }
        Configuration.logger?.debug(2, message = "Changed publisher stream options $stream")
        return this
    }

    override fun setAudioEnabled(audio: Boolean) {
        // The change runs on the core thread, and only when the capturer has an audio source.
        runOnCoreThread {
            val currentCapturer = capturer
            if (currentCapturer != null && currentCapturer.audio != null)
                updateMediaStatus(this, audio, null)
        }
    }


    override fun setVideoEnabled(video: Boolean) {
        // The change runs on the core thread, and only when the capturer has a video source.
        runOnCoreThread {
            val currentCapturer = capturer
            if (currentCapturer != null && currentCapturer.video != null)
                updateMediaStatus(this, null, video)
        }
    }

    override fun addObserver(b: PublicationListener): Publication {
        this.observers.add(b)
        return this
    }

    override fun removeObserver(b: PublicationListener): Publication {
        this.observers.remove(b)
        return this

    }

    fun getRoomInfo(): RoomInfo? {
        return this.roomInfo;
    }

    fun getLicodeChannel(): LicodeChannel? {
        return this.licodeChannel
    }

    /**
     * Hands a signalling message addressed to this publisher's stream to the matching agent
     */
    private fun handleLicodeMessage(message: LicodeHandshakeMessage): Boolean {
        // Messages are dropped once the publisher has failed or been disposed, before a stream
        // exists, or when they are for another stream.
        if (
            this.state == PublisherState.DISPOSED ||
            this.state == PublisherState.FAILED
        ) {
            return false;
        }
        if (!this::stream.isInitialized)
            return false
        if (message.streamId != this.stream.streamId) {
            return false;
        }
        Configuration.logger?.debug(2, message = "Publisher received a licode message ${message.msgOrMess}")
        // A message for this stream with no agent on its peer socket still returns true, but
        // reaches no agent.
        peerConnectionAgents.firstOrNull { it.peerSocketId == message.peerSocket }
            ?.handleHandshakeMessage(message)
        return true
    }


    /**
     * unpublish runs first so the server and agents are told; onError is sent before observers are
     * cleared, so listeners still get the reason.
     */
    private fun fail(s: String) {
        unpublish()
        this.clearWithState(PublisherState.FAILED) {
            observers.onError(this, s)
            this.observers.clear()

        }
    }

    companion object {
        private fun updateMediaStatus(
            publisherImpl: PublisherImpl,
            audio: Boolean?,
            video: Boolean?
        ) {
            publisherImpl.updateMediaState(audio, video)
        }

        /**
         * Each flag is null without that source. Otherwise it is true only when the source is not
         * STOPPED and is active or ready. Example: a running but inactive audio capturer gives
         * false, which mutes audio.
         */
        private fun updateFromCapturer(publisherImpl: PublisherImpl, capturer: Capturer) {
            val audioCapturer = capturer.audio
            val audior: Boolean? =if(audioCapturer==null)null else !(audioCapturer.state == AudioCapturer.State.STOPPED || !audioCapturer.isActive)
            val videoController = capturer.video
            val value: Boolean? =if(videoController==null)null else !(videoController.state == VideoController.State.STOPPED || !videoController.isReady())
            publisherImpl.updateMediaState(
               audio=audior,
               video =value

            )
        }

        /**
         * Computes the same flags as updateFromCapturer; it is called when the capturer stops, so
         * stopped sources come out false and are muted.
         */
        private fun refreshFromCapturer(publisherImpl: PublisherImpl, capturer: Capturer) {
            val audioCapturer = capturer.audio
            val audior: Boolean? =if(audioCapturer==null)null else !(audioCapturer.state == AudioCapturer.State.STOPPED || !audioCapturer.isActive)
            val videoController = capturer.video
            val value: Boolean? =if(videoController==null)null else !(videoController.state == VideoController.State.STOPPED || !videoController.isReady())
            publisherImpl.updateMediaState(
               audio=audior,
               video =value

            )
        }
    }


}
