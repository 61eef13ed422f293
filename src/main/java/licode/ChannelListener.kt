package licode

import app.config.Stream
import networking.models.LicodeHandshakeMessage
import networking.models.RoomProperties
import networking.models.StreamConfig

/**
 * Events of the room signalling channel ([LicodeChannel]): the connection, the room's streams and
 * the signalling messages addressed to this client.
 */
internal interface ChannelListener {

    fun onConnected()

    fun onDisconnected()

    fun onReconnecting()

    /** Joining the room was refused or the connection failed. */
    fun onConnectionError(reason: String?)

    /** The room joined: its properties and the streams already published, by id. */
    fun onRoomJoined(properties: RoomProperties, streams: HashMap<String, Stream>)

    /** A stream was published into the room (`onAddStream`), this client's own included. */
    fun onStreamAdded(stream: Stream)

    /** A stream left the room (`onRemoveStream`). */
    fun onStreamRemoved(streamId: String)

    /** A peer subscribed to this client's stream and waits for its offer (`publish_me`). */
    fun onReadyToStream(streamId: String, peerSocket: String)

    /** A subscription to [streamId] was set up for [peerSocket] (`onSubscribeP2P`). */
    fun onStreamSubscribed(streamId: String, peerSocket: String, label: String)

    /** Publishing or subscribing [streamId] failed on the room server (`connection_failed`). */
    fun onStreamFailed(streamId: String?)

    /** A subscriber of [streamId] left (`onUnsubscribeP2P`). */
    fun onPeerLeft(streamId: String?, socketId: String)

    /** A stream's mute and screen flags changed (`onUpdateAttributeStream`). */
    fun onEncodingChanged(streamId: String, config: StreamConfig, peerSocket: String?)

    /** An offer, answer or candidate for one of this client's connections. */
    fun onSignalingMessage(message: LicodeHandshakeMessage)
}
