/*
 * Joins a room on creation and mirrors its signalling into three lists: local publications
 * (participants), remote streams (peers) and subscribers to those streams (tracks). The channel
 * calls back into this object as a ChannelListener; each callback that is handled updates the
 * state or a list and then tells every SessionEvents listener through one proxy. Getters return
 * new copies of the lists, so callers cannot change them. roomInfo is set only by onRoomJoined, so
 * getRoomInfo throws before the join reply arrives and getTrack passes null to any subscriber it
 * creates before then.
 */
package room

import app.config.Labeled
import app.config.Stream
import app.support.ExecutorProvider
import app.webrtc.session.ConnectionState
import app.webrtc.session.ObservableSessionEvents
import app.webrtc.session.Participant
import app.webrtc.session.RoomInfo
import app.webrtc.session.RoomSession
import app.webrtc.session.RoomToken
import app.webrtc.session.SessionEvents
import licode.ChannelListener
import licode.LicodeChannel
import networking.models.LicodeHandshakeMessage
import networking.models.RoomProperties
import networking.models.StreamConfig
import observer.ObserverCollection
import publication.api.Publication
import publisher.PublisherImpl
import subscriber.Subscriber
import java.lang.reflect.Proxy

/**
 * The room of one room token: joins it over a [LicodeChannel] when created, keeps the local
 * participants (publications), the remote streams (peers) and the tracks subscribed to them, and
 * tells the [SessionEvents] listeners about each change.
 */
internal class Room(private val token: RoomToken) : RoomSession, ChannelListener {

    /**
     * Publications and subscribers are built on this same channel, so all of them signal over one
     * socket.
     */
    private val channel = LicodeChannel(token)
    /**
     * A call on this proxy goes to every added SessionEvents listener through the
     * ObserverCollection and its executor.
     */
    private val listeners = Proxy.newProxyInstance(
        ObservableSessionEvents::class.java.classLoader,
        arrayOf(ObservableSessionEvents::class.java),
        ObserverCollection<SessionEvents>(ExecutorProvider.defaultDispatcher),
    ) as ObservableSessionEvents
    /**
     * Starts at CONNECTING because init asks the channel to connect at once; after that only
     * changeState moves it.
     */
    private var state = ConnectionState.CONNECTING
    private var roomInfo: RoomInfo? = null
    private val participants = mutableListOf<Publication>()
    private val tracks = mutableListOf<Subscriber>()
    private val peers = mutableListOf<Stream>()

    /**
     * The room observes the channel before asking it to connect, so it already hears the connect
     * and join callbacks.
     */
    init {
        channel.addObserver(this)
        channel.requestConnect()
    }

    /** The token this room was created for; the registry matches rooms by it. */
    fun getRoomConfig(): RoomToken = token

    override fun getConnectionState(): ConnectionState = state

    /**
     * A repeated state is dropped, so listeners hear each change once: onRoomJoined after
     * onConnected leaves CONNECTED and sends no second onConnectionStateChanged.
     */
    private fun changeState(newState: ConnectionState) {
        if (state == newState) return
        state = newState
        listeners.onConnectionStateChanged(newState)
    }

    /**
     * A null flag leaves that medium as it is; setMediaEnabled(false, null) turns audio off on
     * every participant and leaves video alone.
     */
    override fun setMediaEnabled(audio: Boolean?, video: Boolean?) {
        participants.forEach { participant ->
            audio?.let { participant.setAudioEnabled(it) }
            video?.let { participant.setVideoEnabled(it) }
        }
    }

    override fun getTracks(): List<Subscriber> = tracks.toList()

    override fun withoutListener(listener: SessionEvents): RoomSession = apply { listeners.remove(listener) }

    // A listener added later hears of the participants already in the room too (onParticipantAdded).
    override fun withListener(listener: SessionEvents): RoomSession = apply {
        // The new listener is replayed the current participants from a copy, so it hears each
        // existing one once as well as any added later.
        listeners.add(listener)
        getParticipants().forEach(listener::onParticipantAdded)
    }

    override fun getRoomInfo(): RoomInfo = checkNotNull(roomInfo) { "The room has not been joined yet" }

    override fun getPeerIds(): List<Stream> = peers.toList()

    override fun getParticipants(): List<Publication> = participants.toList()

    /**
     * Only a participant still in the list is announced, so removing the same one twice sends a
     * single onParticipantRemoved.
     */
    override fun removeParticipant(participant: Publication) {
        if (participants.remove(participant)) listeners.onParticipantRemoved(participant)
    }

    override fun addParticipant(participant: Labeled): Publication =
        PublisherImpl(participant, channel).also {
            participants += it
            listeners.onParticipantAdded(it)
        }

    override fun updateParticipant(participant: Publication) = listeners.onParticipantUpdated(participant)

    /**
     * Goes through DISPOSING to DISPOSED around the disconnect request and leaves the lists as
     * they are; only reset clears them.
     */
    override fun leave() {
        changeState(ConnectionState.DISPOSING)
        channel.requestDisconnect()
        changeState(ConnectionState.DISPOSED)
        listeners.onRoomLeft()
    }

    /**
     * Clears all three lists without changing the state or the channel; listeners get onReset but
     * no removal event for each item.
     */
    override fun reset() {
        participants.clear()
        tracks.clear()
        peers.clear()
        listeners.onReset()
    }

    override fun addTrack(subscriber: Subscriber) {
        tracks += subscriber
        listeners.onTrackAdded(subscriber)
    }

    override fun findTrack(stream: Stream): Subscriber? = tracks.find { it.peerId == stream }

    /**
     * Returns the known subscriber for the stream, or creates, adds and announces one, so repeated
     * calls give the same subscriber.
     */
    override fun getTrack(stream: Stream): Subscriber =
        findTrack(stream) ?: subscriber2.Subscriber(stream, roomInfo, channel).also { addTrack(it) }

    override fun getPeers(): List<Participant> = participants + tracks

    override fun getParticipant(stream: Stream): Publication? = participants.find { it.peerId == stream }

    // ---- room signalling ----

    override fun onConnected() = changeState(ConnectionState.CONNECTED)

    /**
     * onDisconnected is sent even when the state was already DISCONNECTED and changeState sent
     * nothing.
     */
    override fun onDisconnected() {
        changeState(ConnectionState.DISCONNECTED)
        listeners.onDisconnected()
    }

    override fun onReconnecting() = changeState(ConnectionState.RECONNECTING)

    /**
     * The state becomes FAILED first; a null reason reaches listeners as an empty string.
     */
    override fun onConnectionError(reason: String?) {
        changeState(ConnectionState.FAILED)
        listeners.onError(reason.orEmpty())
    }

    override fun onRoomJoined(properties: RoomProperties, streams: HashMap<String, Stream>) {
        // The join reply must carry a type: a null type throws here, before the state becomes
        // CONNECTED.
        roomInfo = RoomInfo(properties.iceServers, properties.type!!, properties.roomId, properties.sessionId)
        changeState(ConnectionState.CONNECTED)
        // Only the first publication is named, and onJoinedRoom is skipped if none was added
        // before the join; missing ids become empty strings.
        participants.firstOrNull()?.let { listeners.onJoinedRoom(it, properties.roomId.orEmpty(), properties.sessionId.orEmpty()) }
        streams.values.forEach { onStreamAdded(it) }
    }

    override fun onStreamAdded(stream: Stream) {
        // A stream already known is ignored, so one listed in the join reply and later sent again
        // with onAddStream is announced once.
        if (stream in peers) return
        peers += stream
        listeners.onPeerConnected(stream)
    }

    override fun onStreamRemoved(streamId: String) {
        // An unknown id is ignored; the stream's track, if there is one, is removed and announced
        // before the peer itself.
        val stream = peers.find { it.streamId == streamId } ?: return
        peers -= stream
        findTrack(stream)?.let {
            tracks -= it
            listeners.onTrackRemoved(it)
        }
        listeners.onPeerDisconnected(stream)
    }

    override fun onReadyToStream(streamId: String, peerSocket: String) {
        // A stream ready to be sent is announced only if it is already a known peer; an unknown
        // stream id is dropped.
        peers.find { it.streamId == streamId }?.let { listeners.onPeerReady(it) }
    }

    // Publications and tracks answer these themselves on the channel.
    override fun onStreamSubscribed(streamId: String, peerSocket: String, label: String) {}
    override fun onStreamFailed(streamId: String?) {}
    override fun onPeerLeft(streamId: String?, socketId: String) {}
    override fun onEncodingChanged(streamId: String, config: StreamConfig, peerSocket: String?) {}
    override fun onSignalingMessage(message: LicodeHandshakeMessage) {}
}
