// Stand-in for the video-call service's chat socket: the socket.io endpoint at path /chat that the
// library's chat/service/ChatService talks to. The real service cannot be had here; this one
// authorises each socket by its `token` header (tokens handed out by `chat:token:create` on the
// switchboard) and keeps users, one-to-one channels and messages in memory.
package backend

import com.corundumstudio.socketio.AckRequest
import com.corundumstudio.socketio.SocketIOClient
import com.corundumstudio.socketio.SocketIOServer
import java.time.Instant
import java.util.UUID

/**
 * Every request is answered through its ack with `BaseResponse {status, data, error?}`; events go
 * to every connected socket of the channel's participants.
 */
class ChatSocketServer(private val companyId: String = "stand-in") {

    private class Channel(val channelId: String, val participants: List<String>, val createdAt: String) {
        val messages = ArrayList<Map<String, Any?>>()
        val lastRead = LinkedHashMap<String, Map<String, Any?>>()
        var deletedAt: String? = null
    }

    private val lock = Any()
    private val tokens = HashMap<String, String>()
    private val sessions = HashMap<UUID, String>()
    private val channels = LinkedHashMap<String, Channel>()
    private val lastAccess = HashMap<String, String>()

    private val server = SocketIOServer(localConfiguration(PATH))

    /** The port the server was given when it started. */
    @Volatile var port = 0
        private set

    init {
        server.addConnectListener { client -> onConnected(client) }
        server.addDisconnectListener { client ->
            synchronized(lock) {
                val user = sessions.remove(client.sessionId) ?: return@synchronized
                if (user !in sessions.values) {
                    lastAccess[user] = now()
                    presence(user, "offline")
                }
            }
        }
        on("channels:details:paginated") { user, data ->
            // One page of pageSize channels; the anchor is the index of the next page.
            val list = channels.values.filter { user in it.participants }
            val from = data.string("anchor")?.toInt() ?: 0
            val to = minOf(list.size, from + (data.string("pageSize")?.toInt() ?: 100))
            ok(mapOf("channels" to list.subList(from, to).map(::describe), "anchor" to if (to < list.size) "$to" else null))
        }
        on("user:channel:details") { user, data -> channelOf(user, data) { ok(describe(it)) } }
        on("channel:oto:add") { user, data ->
            val other = data.string("participant") ?: return@on fail(400, "003", "participant missing")
            val channel = channels.values.firstOrNull { it.deletedAt == null && it.participants.toSet() == setOf(user, other) }
                ?: Channel(UUID.randomUUID().toString(), listOf(user, other), now()).also {
                    channels[it.channelId] = it
                    push(other, "channel:oto:added", mapOf("channel" to describe(it)))
                }
            ok(describe(channel))
        }
        on("user:channel:remove") { user, data ->
            channelOf(user, data) {
                it.deletedAt = now()
                push(user, "user:channel:removed", mapOf("channelId" to it.channelId))
                ok(it.channelId)
            }
        }
        on("channel:message:add") { user, data ->
            channelOf(user, data) { channel -> ok(addMessage(channel, user, data.string("messageBody"), data.string("attributes") ?: "{}")) }
        }
        on("channel:message:list") { user, data ->
            channelOf(user, data) { channel ->
                // Backwards from the anchor (oldest first in the page); the next anchor is the
                // page's oldest message while older ones remain.
                val pageSize = data.string("pageSize")?.toInt() ?: 50
                val end = data.string("anchor")?.let { a -> channel.messages.indexOfFirst { it["messageId"] == a } }
                    ?.takeIf { it >= 0 } ?: channel.messages.size
                val start = maxOf(0, end - pageSize)
                val page = channel.messages.subList(start, end).toList()
                ok(mapOf("messages" to page, "anchor" to if (start > 0) page.first()["messageId"] else null))
            }
        }
        on("channel:messages:diff") { user, data ->
            channelOf(user, data) { channel ->
                val from = Instant.parse(data.string("dateFrom") ?: return@channelOf fail(400, "003", "dateFrom missing"))
                val pageSize = data.string("pageSize")?.toInt() ?: 50
                val newer = channel.messages.filter { Instant.parse(it["createdAt"].toString()) > from }
                ok(mapOf("messages" to newer.take(pageSize), "anchor" to null))
            }
        }
        on("channel:message:update_last_read") { user, data ->
            channelOf(user, data) { channel ->
                val message = channel.messages.firstOrNull { it["messageId"] == data.string("messageId") }
                    ?: return@channelOf fail(404, "404", "message not found")
                channel.lastRead[user] = mapOf("userId" to user, "message" to mapOf("id" to message["messageId"], "createdAt" to message["createdAt"]))
                channel.participants.filter { it != user }.forEach { push(it, "channel:message:updated_last_read", describe(channel)) }
                ok(describe(channel))
            }
        }
        on("channel:user:is_typing") { user, data ->
            channelOf(user, data) { channel ->
                channel.participants.filter { it != user }
                    .forEach { push(it, "channel:user:is_typing", mapOf("userId" to user, "channelId" to channel.channelId)) }
                ok(emptyMap<String, Any>())
            }
        }
        on("user:socket:subscription") { user, data ->
            // Answers with the presence of the users the subscription names, or of the other
            // participants of the channels it names.
            val targets = (data?.get("targets") as? List<*>).orEmpty().map { it.toString() }
            val users = if (data.string("entity") != "channel") targets
                else targets.flatMap { channels[it]?.participants.orEmpty() }.filter { it != user }.distinct()
            ok(users.map { presenceOf(it) })
        }
        on("chat:token:update") { user, data ->
            val token = data.string("newToken") ?: return@on fail(400, "003", "newToken missing")
            if (tokens[token] != user) return@on fail(401, "006", "alias mismatch")
            ok(mapOf("user" to loggedUser(user), "expiresAt" to Instant.now().plusSeconds(3600).toString()))
        }
    }

    fun start() {
        port = server.startOnLocalPort()
    }

    fun stop() = server.stop()

    /** Hands out a chat token for [userId]; `chat:token:create` on the switchboard answers with it. */
    fun issueToken(userId: String): String = synchronized(lock) {
        "chat-${UUID.randomUUID()}".also { tokens[it] = userId }
    }

    /** [from] sends [body] on its one-to-one channel with [to], as a user on another device would. */
    fun sendMessage(from: String, to: String, body: String): Boolean = synchronized(lock) {
        val channel = channels.values.firstOrNull { it.deletedAt == null && it.participants.toSet() == setOf(from, to) } ?: return false
        addMessage(channel, from, body, "{}")
        true
    }

    private fun addMessage(channel: Channel, user: String, body: String?, attributes: String): Map<String, Any?> {
        val message = linkedMapOf(
            "messageId" to UUID.randomUUID().toString(), "channelId" to channel.channelId, "senderId" to user,
            "messageBody" to body, "createdAt" to now(), "attributes" to attributes
        )
        channel.messages += message
        channel.participants.forEach { push(it, "channel:message:added", mapOf("channelId" to channel.channelId, "message" to message)) }
        return message
    }

    private fun onConnected(client: SocketIOClient) {
        val user = synchronized(lock) { tokens[client.handshakeData.httpHeaders.get("token")] }
        // socket.io-client 2.1.0 hands events that arrive before its own connect to the listeners
        // with the event name as first argument, so the verdict follows a moment after connecting.
        Thread {
            Thread.sleep(200)
            // A token it does not hold (never issued here, or from an earlier run) is refused as expired (002).
            if (user == null) {
                client.sendEvent("chat:auth:failed", mapOf("error" to mapOf("shortDescription" to "token expired", "code" to "002", "message" to "Invalid token")))
                return@Thread
            }
            synchronized(lock) {
                sessions[client.sessionId] = user
                presence(user, "online")
                client.sendEvent("chat:auth:succeeded", ok(loggedUser(user)))
            }
        }.start()
    }

    private fun loggedUser(user: String) = mapOf(
        "userId" to user, "companyId" to companyId, "createdAt" to "1970-01-01T00:00:00.000Z", "lastAccess" to lastAccess[user],
        "channels" to channels.values.filter { user in it.participants }.map { it.channelId }, "active" to true
    )

    private fun presenceOf(user: String) =
        mapOf("userId" to user, "presence" to if (user in sessions.values) "online" else "offline", "lastAccess" to lastAccess[user])

    private fun presence(user: String, presence: String) {
        val event = mapOf("userId" to user, "presence" to presence, "lastAccess" to lastAccess[user])
        channels.values.filter { user in it.participants }.flatMap { it.participants }.toSet()
            .filter { it != user }.forEach { push(it, "chat:user:presence", event) }
    }

    private fun describe(channel: Channel): Map<String, Any?> = mapOf(
        "channelId" to channel.channelId, "companyId" to companyId, "participants" to channel.participants,
        "lastMessage" to channel.messages.lastOrNull(), "lastReadUserMessage" to channel.lastRead.values.toList(),
        "createdAt" to channel.createdAt, "deletedAt" to channel.deletedAt
    )

    private fun push(user: String, event: String, data: Any) =
        sessions.filterValues { it == user }.keys.forEach { server.getClient(it)?.sendEvent(event, data) }

    private fun channelOf(user: String, data: Map<*, *>?, handler: (Channel) -> Map<String, Any?>): Map<String, Any?> {
        val channel = channels[data.string("channelId")]?.takeIf { user in it.participants }
            ?: return fail(404, "404", "channel not found")
        return handler(channel)
    }

    /** Registers [handler] for [event]; its result is sent back as the ack. */
    private fun on(event: String, handler: (String, Map<*, *>?) -> Map<String, Any?>) {
        server.addEventListener(event, Any::class.java) { client: SocketIOClient, data: Any?, ack: AckRequest ->
            val reply = synchronized(lock) {
                val user = sessions[client.sessionId]
                if (user == null) fail(401, "007", "unauthorized") else handler(user, data as? Map<*, *>)
            }
            if (ack.isAckRequested) ack.sendAckData(reply)
        }
    }

    private fun now() = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(java.time.ZoneOffset.UTC).format(Instant.now())

    private fun ok(data: Any?): Map<String, Any?> = mapOf("status" to 200, "data" to data)

    private fun fail(status: Int, code: String, message: String): Map<String, Any?> =
        mapOf("status" to status, "data" to null, "error" to mapOf("message" to message, "error" to mapOf("code" to code, "message" to message)))

    private fun Map<*, *>?.string(key: String): String? = this?.get(key)?.toString()

    companion object {
        const val PATH = "/chat"
    }
}
