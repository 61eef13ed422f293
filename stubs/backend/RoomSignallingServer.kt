// Stand-in for the video-call service's room signalling (Licode/Erizo style): the socket.io endpoint
// that licode.LicodeChannel joins with a room token. The real service (and its media router) cannot
// be had here; this one runs every room peer to peer: it keeps the rooms, their clients and their
// published streams in memory, and relays the signalling messages between a stream's publisher and
// each of its subscribers.
package backend

import com.corundumstudio.socketio.AckRequest
import com.corundumstudio.socketio.SocketIOClient
import com.corundumstudio.socketio.SocketIOServer
import org.json.JSONObject
import java.util.Base64
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

/**
 * Events served: `token` (join), `publish`, `subscribe`, `unpublish`, `unsubscribe`,
 * `signaling_message`, `updateStreamAttributes`; pushed: `onAddStream`, `onRemoveStream`,
 * `publish_me`, `onUnsubscribeP2P`, `onUpdateAttributeStream`, `signaling_message_peer`.
 */
class RoomSignallingServer {

    private class Grant(val roomId: String, val userAlias: String, val signature: String)

    private class Client(val socket: SocketIOClient, val roomId: String, val userAlias: String) {
        val id: String get() = socket.sessionId.toString()
    }

    private class PublishedStream(val id: String, val publisher: Client, val description: MutableMap<String, Any?>) {
        /** Socket ids of the subscribers. */
        val subscribers = LinkedHashSet<String>()
    }

    private class Room(val id: String) {
        val clients = LinkedHashMap<String, Client>()
        val streams = LinkedHashMap<String, PublishedStream>()
    }

    private val lock = Any()
    private val grants = HashMap<String, Grant>()
    private val rooms = HashMap<String, Room>()
    private val clients = HashMap<String, Client>()
    private val streamIds = AtomicLong(System.currentTimeMillis())

    private val server = SocketIOServer(localConfiguration("$PATH/socket.io"))

    /** The port the server was given when it started. */
    @Volatile var port = 0
        private set

    init {
        server.addDisconnectListener { socket -> synchronized(lock) { leave(socket.sessionId.toString()) } }
        server.addEventListener("token", Any::class.java) { socket, data, ack -> synchronized(lock) { join(socket, data as? Map<*, *>, ack) } }
        on("publish") { client, data, ack -> publish(client, data as? Map<*, *>, ack) }
        on("subscribe") { client, data, ack -> subscribe(client, data as? Map<*, *>, ack) }
        on("unpublish") { client, data, ack -> ack.reply(unpublish(client, data?.toString())) }
        on("unsubscribe") { client, data, ack -> ack.reply(unsubscribe(client, data?.toString())) }
        on("signaling_message") { client, data, _ -> relay(client, data as? Map<*, *>) }
        on("updateStreamAttributes") { client, data, _ -> updateAttributes(client, data as? Map<*, *>) }
    }

    fun start() {
        port = server.startOnLocalPort()
    }

    fun stop() = server.stop()

    /**
     * A room token for [userAlias] in [roomId]: base64 JSON `{host, signature, socketPath, secure,
     * tokenId}` naming [host] (by default this server's own address).
     */
    fun createToken(roomId: String, userAlias: String, host: String = "127.0.0.1:$port", secure: Boolean = false): String {
        val tokenId = UUID.randomUUID().toString()
        val signature = UUID.randomUUID().toString()
        synchronized(lock) { grants[tokenId] = Grant(roomId, userAlias, signature) }
        val details = JSONObject().put("host", host).put("signature", signature).put("socketPath", PATH)
            .put("secure", secure).put("tokenId", tokenId)
        return Base64.getEncoder().encodeToString(details.toString().toByteArray())
    }

    /** Ids of the streams published in [roomId] now. */
    fun streamsOf(roomId: String): List<String> = synchronized(lock) { rooms[roomId]?.streams?.keys?.toList().orEmpty() }

    /** Aliases of the users joined to [roomId]. */
    fun usersOf(roomId: String): List<String> = synchronized(lock) { rooms[roomId]?.clients?.values?.map { it.userAlias }.orEmpty() }

    private fun join(socket: SocketIOClient, data: Map<*, *>?, ack: AckRequest) {
        val grant = runCatching {
            val details = JSONObject(String(Base64.getMimeDecoder().decode(data?.get("token").toString())))
            grants[details.getString("tokenId")]?.takeIf { it.signature == details.getString("signature") }
        }.getOrNull()
        if (grant == null) {
            ack.reply("error", "Invalid token")
            return
        }
        val room = rooms.getOrPut(grant.roomId) { Room(grant.roomId) }
        val client = Client(socket, grant.roomId, grant.userAlias)
        clients[client.id] = client
        room.clients[client.id] = client
        ack.reply("success", mapOf(
            "id" to room.id,
            "clientId" to client.id,
            "sessionId" to client.id,
            "defaultVideoBW" to DEFAULT_VIDEO_BW,
            "maxVideoBW" to MAX_VIDEO_BW,
            "p2p" to true,
            "iceServers" to emptyList<Any>(),
            "streams" to room.streams.values.map { it.description },
        ))
    }

    private fun publish(client: Client, description: Map<*, *>?, ack: AckRequest) {
        if (description == null) return ack.reply(null, "No stream description")
        val room = rooms[client.roomId] ?: return ack.reply(null, "Not in a room")
        val id = streamIds.incrementAndGet().toString()
        val stream = PublishedStream(id, client, description.entries.associate { it.key.toString() to it.value }.toMutableMap())
        stream.description["id"] = id
        room.streams[id] = stream
        ack.reply(id)
        room.clients.values.forEach { it.socket.sendEvent("onAddStream", stream.description) }
    }

    private fun subscribe(client: Client, description: Map<*, *>?, ack: AckRequest) {
        val stream = rooms[client.roomId]?.streams?.get(description?.get("id")?.toString())
        if (stream == null || stream.publisher.id == client.id) return ack.reply(null, "No such stream")
        stream.subscribers.add(client.id)
        ack.reply(true)
        stream.publisher.socket.sendEvent("publish_me", mapOf("streamId" to stream.id, "peerSocket" to client.id))
    }

    private fun unpublish(client: Client, streamId: String?): Boolean {
        val room = rooms[client.roomId] ?: return false
        val stream = room.streams[streamId]?.takeIf { it.publisher.id == client.id } ?: return false
        room.streams.remove(stream.id)
        room.clients.values.forEach { it.socket.sendEvent("onRemoveStream", mapOf("id" to stream.id)) }
        return true
    }

    private fun unsubscribe(client: Client, streamId: String?): Boolean {
        val stream = rooms[client.roomId]?.streams?.get(streamId) ?: return false
        if (!stream.subscribers.remove(client.id)) return false
        stream.publisher.socket.sendEvent("onUnsubscribeP2P", mapOf("streamId" to stream.id, "peerSocket" to client.id))
        return true
    }

    /**
     * Passes an offer, answer or candidate between the publisher of `streamId` and one of its
     * subscribers: the publisher names the subscriber's socket, a subscriber the publisher's.
     */
    private fun relay(client: Client, message: Map<*, *>?) {
        val streamId = (message?.get("streamId") ?: message?.get("peerId"))?.toString()
        val stream = rooms[client.roomId]?.streams?.get(streamId) ?: return
        val target = when (client.id) {
            stream.publisher.id -> message?.get("peerSocket")?.toString()?.takeIf { it in stream.subscribers }
            in stream.subscribers -> stream.publisher.id
            else -> null
        }?.let { clients[it] } ?: return
        target.socket.sendEvent("signaling_message_peer", mapOf(
            "streamId" to stream.id,
            "peerSocket" to client.id,
            "msg" to (message?.get("msg") ?: message?.get("mess")),
        ))
    }

    private fun updateAttributes(client: Client, update: Map<*, *>?) {
        val room = rooms[client.roomId] ?: return
        val stream = room.streams[update?.get("streamId")?.toString()]?.takeIf { it.publisher.id == client.id } ?: return
        val config = update?.get("config") as? Map<*, *> ?: return
        config["audioMuted"]?.let { stream.description["audioMuted"] = it }
        config["videoMuted"]?.let { stream.description["videoMuted"] = it }
        config["screen"]?.let { stream.description["screen"] = it }
        room.clients.values.filter { it.id != client.id }.forEach {
            it.socket.sendEvent("onUpdateAttributeStream", mapOf("streamId" to stream.id, "config" to config, "peerSocket" to client.id))
        }
    }

    /** A client gone: its streams leave the room and its subscriptions end. */
    private fun leave(socketId: String) {
        val client = clients.remove(socketId) ?: return
        val room = rooms[client.roomId] ?: return
        room.streams.values.filter { it.publisher.id == socketId }.map { it.id }.forEach { unpublish(client, it) }
        room.streams.values.filter { socketId in it.subscribers }.map { it.id }.forEach { unsubscribe(client, it) }
        room.clients.remove(socketId)
        if (room.clients.isEmpty()) rooms.remove(room.id)
    }

    private fun on(event: String, handler: (Client, Any?, AckRequest) -> Unit) {
        server.addEventListener(event, Any::class.java) { socket: SocketIOClient, data: Any?, ack: AckRequest ->
            synchronized(lock) {
                val client = clients[socket.sessionId.toString()]
                if (client == null) ack.reply(null, "Not in a room") else handler(client, data, ack)
            }
        }
    }

    private fun AckRequest.reply(vararg data: Any?) {
        if (isAckRequested) sendAckData(*data)
    }

    companion object {
        /** The socket path given in the room tokens; socket.io's own `/socket.io` follows it. */
        const val PATH = "/room"
        private const val DEFAULT_VIDEO_BW = 300
        private const val MAX_VIDEO_BW = 300
    }
}
