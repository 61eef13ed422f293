// Stand-in for the video-call service's per-call socket: the socket.io endpoint each participant of
// a call connects to (call/channel/CallChannel in the library) with the call host's jwt as the
// `token` query. The real service cannot be had here; this one tells each participant its room
// token and who else is in the call, and tells the others when someone comes or goes.
package backend

import com.corundumstudio.socketio.AuthTokenResult
import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOClient
import com.corundumstudio.socketio.SocketIOServer
import com.corundumstudio.socketio.namespace.Namespace
import io.netty.util.internal.ThreadExecutorMap
import java.util.Base64
import java.util.UUID

/**
 * @property members finds the room alias and user alias a per-call jwt was issued for (the
 * switchboard's [SwitchboardServer.callMember]).
 * @property roomHost the host the room tokens handed out point at (the room signalling server sets
 * it when it runs).
 */
class CallSocketServer(
    val port: Int,
    private val members: (jwt: String) -> Pair<String, String>?,
    @Volatile var roomHost: String = "127.0.0.1:$port",
) {
    private class Member(val client: SocketIOClient, val roomAlias: String, val userAlias: String)

    private val lock = Any()
    private val sessions = HashMap<UUID, Member>()
    /** roomAlias -> the room token every participant of that call joins the room with. */
    private val roomTokens = HashMap<String, String>()

    private val server = SocketIOServer(Configuration().apply {
        hostname = "127.0.0.1"
        port = this@CallSocketServer.port
        context = PATH
    })

    init {
        server.getNamespace(Namespace.DEFAULT_NAME).addAuthTokenListener { _, client -> authorize(client) }
        server.addDisconnectListener { client -> synchronized(lock) { onDisconnected(client) } }
    }

    fun start() = server.start()

    fun stop() = server.stop()

    /** Aliases of the users connected to [roomAlias]'s socket now. */
    fun connectedUsers(roomAlias: String): Set<String> = synchronized(lock) {
        sessions.values.filter { it.roomAlias == roomAlias }.map { it.userAlias }.toSet()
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
        val token = roomTokens.getOrPut(roomAlias) { roomToken(roomAlias) }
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

    private fun user(userAlias: String) = mapOf("userInfo" to mapOf("userId" to userAlias))

    /** The room token: base64 JSON naming the room signalling host, as the library decodes it. */
    private fun roomToken(roomAlias: String): String {
        val details = """{"host":"$roomHost","signature":"${UUID.randomUUID()}","secure":false,"tokenId":"$roomAlias"}"""
        return Base64.getEncoder().encodeToString(details.toByteArray())
    }

    companion object {
        const val PATH = "/call/socket"
    }
}
