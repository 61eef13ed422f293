package licode

import app.config.Configuration
import app.config.Stream
import app.mapping.SocketConnection
import app.mapping.StreamMappers
import app.webrtc.session.RoomToken
import io.socket.client.Ack
import io.socket.client.Socket
import io.socket.emitter.Emitter
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import networking.models.LicodeHandshakeMessage
import networking.models.PubSubFailureMessage
import networking.models.PublishedStreamDescription
import networking.models.RoomProperties
import networking.models.StreamConfig
import networking.models.StreamUpdate
import observer.ObserverApi
import observer.ObserverCollection
import org.json.JSONObject
import z8.AsyncExecutor
import z8.json
import java.lang.reflect.Proxy

/**
 * The room signalling channel (Licode/Erizo style) of one [RoomToken]: joins the room with the
 * token once connected (`token`), then turns the room's events into [ChannelListener] calls for
 * every observer. Publishers and subscribers emit `publish`, `subscribe`, `unpublish` and
 * `unsubscribe` on [socket] with the acks below.
 */
internal class LicodeChannel(private val token: RoomToken) : SocketConnection<ChannelListener>() {

    override val namespace: String = token.socketPath ?: "/socket.io"

    override val url: String = token.url

    /** The query of the socket URL: none, the token is sent in the `token` event. */
    override val path: String = ""

    override val reconnectionAttempts: Int = 3

    /** The properties of the joined room, null until `token` is answered. */
    @Volatile
    var properties: RoomProperties? = null
        private set

    private val observers: ObserverCollection<ChannelListener> = ObserverCollection(AsyncExecutor.executor)

    /** Calls on this go to every observer, on the observers' thread. */
    private val dispatcher = Proxy.newProxyInstance(
        ChannelListener::class.java.classLoader,
        arrayOf(ChannelListener::class.java, ObserverApi::class.java),
        observers,
    ) as ChannelListener

    private var eventsBound = false

    /** The room socket, as publishers and subscribers reach it. */
    val socket: Socket?
        @JvmName("socketOrNull") get() = getSocket()

    override fun get(): ChannelListener = dispatcher

    fun addObserver(listener: ChannelListener) = observers.add(listener)

    fun removeObserver(listener: ChannelListener) = observers.remove(listener)

    override fun requestConnect() {
        if (!eventsBound) {
            eventsBound = true
            bindSocketEvents()
        }
        super.requestConnect()
    }

    override fun bindSocketEvents() {
        super.bindSocketEvents()
        val socket = getSocket()
        socket.on(Socket.EVENT_CONNECT) { join() }
        socket.on(Socket.EVENT_CONNECT_ERROR) { args -> dispatcher.onConnectionError(args.firstOrNull()?.toString()) }
        socket.on("onAddStream", Event { dispatcher.onStreamAdded(StreamMappers.parseParams(json.decodeFromString<PublishedStreamDescription>(it.toString()))) })
        socket.on("onRemoveStream", Event { dispatcher.onStreamRemoved(it.getString("id")) })
        socket.on("publish_me", Event { dispatcher.onReadyToStream(it.getString("streamId"), it.getString("peerSocket")) })
        socket.on("onSubscribeP2P", Event { dispatcher.onStreamSubscribed(it.getString("streamId"), it.getString("peerSocket"), it.optString("label")) })
        socket.on("onUnsubscribeP2P", Event { dispatcher.onPeerLeft(it.optString("streamId").ifEmpty { null }, it.getString("peerSocket")) })
        socket.on("connection_failed", Event { dispatcher.onStreamFailed(json.decodeFromString<PubSubFailureMessage>(it.toString()).streamId) })
        socket.on("onUpdateAttributeStream", Event {
            val update = json.decodeFromString<StreamUpdate>(it.toString())
            dispatcher.onEncodingChanged(update.streamId, update.config, update.peerSocket)
        })
        val signalling = Event { dispatcher.onSignalingMessage(json.decodeFromString<LicodeHandshakeMessage>(it.toString())) }
        socket.on("signaling_message_peer", signalling)
        socket.on("signaling_message_erizo", signalling)
    }

    /** Joins the room: the reply carries the [RoomProperties] and the streams already published. */
    private fun join() {
        getSocket().emit("token", JSONObject().put("token", token.token), Ack { args ->
            postOnSocketThread {
                if (args.firstOrNull() != "success") {
                    dispatcher.onConnectionError(args.getOrNull(1)?.toString() ?: "Joining the room failed")
                    return@postOnSocketThread
                }
                val room = json.decodeFromString<RoomProperties>(args[1].toString())
                properties = room
                val streams = HashMap<String, Stream>()
                room.streams?.forEach { description -> StreamMappers.parseParams(description).let { streams[it.streamId] = it } }
                dispatcher.onRoomJoined(room, streams)
            }
        })
    }

    /** Sends an offer, answer or candidate to the peer (or room server) named in [message]. */
    fun sendSignalingMessage(message: LicodeHandshakeMessage) {
        getSocket().emit("signaling_message", JSONObject(json.encodeToString(message)))
    }

    /** Tells the room the mute and screen flags of [stream]. */
    fun updateStream(stream: Stream) {
        val update = StreamUpdate(stream.streamId, StreamConfig(stream.audioMuted, stream.videoMuted, stream.screenshare))
        getSocket().emit("updateStreamAttributes", JSONObject(json.encodeToString(update)))
    }

    /** A room event whose payload is one JSON object, handled on the core thread. */
    private class Event(private val handle: (JSONObject) -> Unit) : Emitter.Listener {
        override fun call(vararg args: Any?) {
            val payload = args.firstOrNull() as? JSONObject ?: return
            postOnSocketThread {
                runCatching { handle(payload) }.onFailure {
                    Configuration.logger?.warn(1, message = "Room event not understood: ${it.message}")
                }
            }
        }
    }

    /** Ack of `publish`: the stream id the room gave, or null and the reason. */
    class PublishAck(
        private val channel: LicodeChannel,
        private val onPublished: (String) -> Unit,
        private val onFailed: (String) -> Unit,
    ) : Ack {
        override fun call(vararg args: Any?) {
            val streamId = args.firstOrNull()?.takeIf { it != JSONObject.NULL }?.toString()
            postOnSocketThread {
                if (streamId != null && channel.state != app.mapping.ConnectionState.DISCONNECTED) onPublished(streamId)
                else onFailed(args.getOrNull(1)?.toString() ?: "Publishing failed")
            }
        }
    }

    /** Ack of `subscribe`: `true`, or `null` and the reason. */
    class SubscribeCallback(
        private val channel: LicodeChannel,
        private val success: (Any?) -> Unit,
        private val failure: (String) -> Unit,
    ) : Ack {
        override fun call(vararg args: Any?) {
            postOnSocketThread {
                if (args.firstOrNull() == true && channel.state != app.mapping.ConnectionState.DISCONNECTED) success(args.getOrNull(1))
                else failure(args.getOrNull(1)?.toString() ?: "Subscribing failed")
            }
        }
    }

    /** Ack of `unpublish`: only logged, the publisher does not wait for it. */
    class UnpublishAck : Ack {
        override fun call(vararg args: Any?) {
            Configuration.logger?.debug(2, message = "unpublish answered ${args.toList()}")
        }
    }

    /** Ack of `unsubscribe`: only logged, the subscriber does not wait for it. */
    class UnsubscribeCallback : Ack {
        override fun call(vararg args: Any?) {
            Configuration.logger?.debug(4, message = "unsubscribe answered ${args.toList()}")
        }
    }
}
