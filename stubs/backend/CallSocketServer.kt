// Stand-in for the video-call service's per-call socket: the socket.io endpoint each participant of
// a call connects to (call/channel/CallChannel in the library) with the call host's jwt as the
// `token` query. The real service cannot be had here; this one tells each participant its room
// token and who else is in the call, and tells the others when someone comes or goes. Custom events
// a participant sends go to the others in the call, and the first reply goes back as the ack. The
// service's own recording start/stop and an admin's mute are sent to the participants when asked.
package backend

import com.corundumstudio.socketio.AckCallback
import com.corundumstudio.socketio.AckMode
import com.corundumstudio.socketio.AckRequest
import com.corundumstudio.socketio.AuthTokenResult
import com.corundumstudio.socketio.SocketIOClient
import com.corundumstudio.socketio.SocketIOServer
import com.corundumstudio.socketio.namespace.Namespace
import com.corundumstudio.socketio.protocol.Event
import com.corundumstudio.socketio.protocol.JacksonJsonSupport
import com.corundumstudio.socketio.protocol.JsonSupport
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.ObjectMapper
import io.netty.buffer.ByteBufInputStream
import io.netty.util.internal.ThreadExecutorMap
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * @property members finds the room alias and user alias a per-call jwt was issued for (the
 * switchboard's [SwitchboardServer.callMember]).
 * @property roomHost the host the room tokens handed out point at (the room signalling server sets
 * it when it runs).
 * @property roomTokenIssuer issues the room token of a call's room on the room signalling server
 * (StandInBackend sets it); without it the token only names [roomHost].
 */
class CallSocketServer(
    private val members: (jwt: String) -> Pair<String, String>?,
    @Volatile var roomHost: String? = null,
) {
    private class Member(val client: SocketIOClient, val roomAlias: String, val userAlias: String)

    private val lock = Any()
    private val sessions = HashMap<UUID, Member>()
    @Volatile var roomTokenIssuer: ((roomAlias: String) -> String)? = null
    /** roomAlias -> the room token every participant of that call joins the room with. */
    private val roomTokens = HashMap<String, String>()
    /** Names of the custom events a relay listener is registered for. */
    private val relayed = ConcurrentHashMap.newKeySet<String>()

    /** The port the server was given when it started. */
    @Volatile var port = 0
        private set

    private val server = SocketIOServer(localConfiguration(PATH).apply {
        // Custom events are answered once the other side replies, not when the listener returns.
        ackMode = AckMode.MANUAL
        // Custom event names are known only to the clients: the name of each event read gets a relay
        // listener (and with it the mapping its arguments are read by) before the event is decoded.
        val json = JacksonJsonSupport()
        val names = ObjectMapper().configure(JsonParser.Feature.AUTO_CLOSE_SOURCE, false)
        jsonSupport = object : JsonSupport by json {
            override fun <T> readValue(namespaceName: String?, src: ByteBufInputStream, valueType: Class<T>?): T {
                if (valueType == Event::class.java) {
                    src.mark(Int.MAX_VALUE)
                    names.readTree(src as java.io.InputStream).get(0)?.asText()?.let(::relay)
                    src.reset()
                }
                return json.readValue(namespaceName, src, valueType)
            }
        }
    })

    init {
        server.getNamespace(Namespace.DEFAULT_NAME).addAuthTokenListener { _, client -> authorize(client) }
        server.addDisconnectListener { client -> synchronized(lock) { onDisconnected(client) } }
    }

    fun start() {
        port = server.startOnLocalPort()
        if (roomHost == null) roomHost = "127.0.0.1:$port"
    }

    fun stop() = server.stop()

    /** Aliases of the users connected to [roomAlias]'s socket now. */
    fun connectedUsers(roomAlias: String): Set<String> = synchronized(lock) {
        sessions.values.filter { it.roomAlias == roomAlias }.map { it.userAlias }.toSet()
    }

    /** The service started or stopped recording [roomAlias]: tells its participants (`room:recording:start`/`stop`). */
    fun setRecording(roomAlias: String, started: Boolean) = synchronized(lock) {
        val event = if (started) "room:recording:start" else "room:recording:stop"
        sessions.values.filter { it.roomAlias == roomAlias }.forEach { it.client.sendEvent(event) }
    }

    /** [adminAlias] muted [userAlias] in [roomAlias]: tells the muted user (`room:admin:mute`, naming the admin). */
    fun muteParticipant(roomAlias: String, userAlias: String, adminAlias: String) = synchronized(lock) {
        sessions.values.filter { it.roomAlias == roomAlias && it.userAlias == userAlias }
            .forEach { it.client.sendEvent("room:admin:mute", mapOf("userAlias" to adminAlias)) }
    }

    private fun authorize(client: SocketIOClient): AuthTokenResult {
        val jwt = client.handshakeData.getSingleUrlParam("token")
        val (roomAlias, userAlias) = jwt?.let(members)
            ?: return AuthTokenResult(false, mapOf("message" to "Unknown call token"))
        // As in SwitchboardServer: the events go out after the namespace's CONNECT.
        val loop = ThreadExecutorMap.currentExecutor()
        val connect = { synchronized(lock) { onConnected(client, roomAlias, userAlias) } }
        if (loop != null) loop.execute(connect) else connect()
        return AuthTokenResult.AuthTokenResultSuccess
    }

    private fun onConnected(client: SocketIOClient, roomAlias: String, userAlias: String) {
        if (!client.isChannelOpen) return
        val others = sessions.values.filter { it.roomAlias == roomAlias && it.userAlias != userAlias }
        sessions[client.sessionId] = Member(client, roomAlias, userAlias)
        val token = roomTokens.getOrPut(roomAlias) { roomTokenIssuer?.invoke(roomAlias) ?: roomToken(roomAlias) }
        client.sendEvent("tokenReceived", mapOf("token" to token, "sessionAlias" to client.sessionId.toString()))
        client.sendEvent("room:connectedUsers", others.associate { it.userAlias to user(it.userAlias) })
        others.forEach { it.client.sendEvent("room:userConnection", user(userAlias)) }
    }

    private fun onDisconnected(client: SocketIOClient) {
        val member = sessions.remove(client.sessionId) ?: return
        val others = sessions.values.filter { it.roomAlias == member.roomAlias }
        if (others.none { it.userAlias == member.userAlias }) {
            others.forEach { it.client.sendEvent("room:userDisconnection", mapOf("userAlias" to member.userAlias)) }
        }
        if (others.isEmpty()) roomTokens.remove(member.roomAlias)
    }

    /** Relays [eventName] from now on, unless it is one of the call service's own (`room:*`) events. */
    private fun relay(eventName: String) {
        if (eventName.startsWith("room:") || !relayed.add(eventName)) return
        server.addEventListener(eventName, Any::class.java) { client: SocketIOClient, data: Any?, ack: AckRequest ->
            synchronized(lock) { relay(client, eventName, data, ack) }
        }
    }

    /** Sends a custom event to the other participants of the sender's call; the first reply is the sender's ack. */
    private fun relay(client: SocketIOClient, eventName: String, data: Any?, ack: AckRequest) {
        val sender = sessions[client.sessionId] ?: return
        val answered = AtomicBoolean()
        sessions.values.filter { it.roomAlias == sender.roomAlias && it.userAlias != sender.userAlias }.forEach {
            it.client.sendEvent(eventName, object : AckCallback<Any>(Any::class.java, ACK_TIMEOUT_SECONDS) {
                override fun onSuccess(result: Any?) {
                    if (ack.isAckRequested && answered.compareAndSet(false, true)) ack.sendAckData(result)
                }
            }, data ?: emptyMap<String, Any>())
        }
    }

    private fun user(userAlias: String) = mapOf("userInfo" to mapOf("userId" to userAlias))

    /** The room token: base64 JSON naming the room signalling host, as the library decodes it. */
    private fun roomToken(roomAlias: String): String {
        val details = """{"host":"$roomHost","signature":"${UUID.randomUUID()}","secure":false,"tokenId":"$roomAlias"}"""
        return Base64.getEncoder().encodeToString(details.toByteArray())
    }

    companion object {
        const val PATH = "/call/socket"
        private const val ACK_TIMEOUT_SECONDS = 15
    }
}
