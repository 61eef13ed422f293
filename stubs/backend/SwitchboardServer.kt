// Stand-in for the video-call service's switchboard: the socket.io endpoint at path /sdk/socket that
// the library's app/calls/RoomClient talks to (connect with access token and terms, dial, incoming,
// answer, decline, hang up, upgrade, active calls, users). The real service cannot be had here; this
// one keeps connected users and rooms in memory and answers every request from them.
package backend

import com.fasterxml.jackson.databind.node.NullNode
import com.corundumstudio.socketio.AckCallback
import com.corundumstudio.socketio.AckRequest
import com.corundumstudio.socketio.AuthTokenResult
import com.corundumstudio.socketio.SocketIOClient
import com.corundumstudio.socketio.SocketIOServer
import io.netty.util.internal.ThreadExecutorMap
import java.time.Instant
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Every request is answered through its ack with `Response {status, data, error{code, message}}`;
 * events for the other participants are pushed to each of their connected sockets.
 *
 * @property publicUrl the base URL clients use to reach this backend; rooms hand it out as the
 * call host. Defaults to the server's own address.
 */
class SwitchboardServer(
    private val accounts: Accounts,
    @Volatile var publicUrl: String? = null,
    /** How long before a token's expiry `switchboard:access_token:is_about_to_expire` is pushed. */
    private val expiryWarningMillis: Long = 60_000L,
    /** How long callees ring before the dial stops with reason `dial_timeout`. */
    private val dialTimeoutMillis: Long = 60_000L,
    /** Path of the per-call socket given out in the call host. */
    private val callPath: String = "/call/socket",
) {
    private class Session(val client: SocketIOClient, val user: Accounts.User) {
        @Volatile var token: Accounts.Token? = null
        val timers = mutableListOf<ScheduledFuture<*>>()
        var subscriptions: Set<String> = emptySet()
    }

    private class Room(
        val roomAlias: String,
        val appId: String,
        val initiator: String,
        var callType: String,
        val recording: String,
        val duration: Int,
        val creationDate: String,
        val joinUrl: String,
    ) {
        /** userAlias -> status: "dialing", "ringing" or "answered", in join order. */
        val participants = LinkedHashMap<String, String>()
        /** userAlias -> token for the per-call socket. */
        val callTokens = HashMap<String, String>()
        var dialTimer: ScheduledFuture<*>? = null
    }

    /** Issues the chat socket's token for a user (ChatSocketServer.issueToken). */
    var chatTokens: (String) -> String = { error("no chat socket") }

    private val lock = Any()
    private val sessions = HashMap<UUID, Session>()
    private val rooms = LinkedHashMap<String, Room>()
    private val timers = Executors.newSingleThreadScheduledExecutor { Thread(it, "switchboard-timers").apply { isDaemon = true } }

    private val server = SocketIOServer(localConfiguration(PATH))

    /** The port the server was given when it started. */
    @Volatile var port = 0
        private set

    init {
        server.getNamespace(com.corundumstudio.socketio.namespace.Namespace.DEFAULT_NAME).addAuthTokenListener { auth, client -> authorize(auth, client) }
        server.addDisconnectListener { client -> synchronized(lock) { onDisconnected(client) } }
        on("room:create") { s, data -> create(s, data) }
        on("room:join_url") { s, data -> joinUrl(s, data) }
        on("room:dial_answer") { s, data -> answer(s, data) }
        on("room:leave") { s, data -> leave(s, data.string("roomAlias"), data.string("reason")) }
        on("room:upgrade_video") { s, data -> upgrade(s, data) }
        on("room:participant:update") { s, data -> ringing(s, data) }
        on("room:get_active_calls_list") { s, _ -> ok(mapOf("activeCalls" to activeCalls(s.user.userAlias))) }
        on("user:get") { s, data -> getUser(s, data) }
        on("user:update") { s, data -> updateUser(s, data) }
        on("users:sub") { s, data ->
            s.subscriptions = (data?.get("users") as? List<*>).orEmpty().map { it.toString() }.toSet()
            ok(null)
        }
        on("switchboard:access_token:update") { s, data -> updateToken(s, data) }
        on("chat:token:create") { s, _ -> ok(mapOf("accessToken" to chatTokens(s.user.userAlias))) }
    }

    fun start() {
        port = server.startOnLocalPort()
        if (publicUrl == null) publicUrl = "http://127.0.0.1:$port"
    }

    fun stop() {
        timers.shutdownNow()
        server.stop()
    }

    /** Aliases of the users with at least one connected socket. */
    fun connectedUsers(): Set<String> = synchronized(lock) { sessions.values.map { it.user.userAlias }.toSet() }

    /** The room alias and user alias the per-call socket token [jwt] was issued for, while the room lasts. */
    fun callMember(jwt: String): Pair<String, String>? = synchronized(lock) {
        rooms.values.firstNotNullOfOrNull { room ->
            room.callTokens.entries.firstOrNull { it.value == jwt }?.let { room.roomAlias to it.key }
        }
    }

    /** Aliases of the rooms that exist now. */
    fun roomAliases(): List<String> = synchronized(lock) { rooms.keys.toList() }

    /**
     * Pushes a custom event to every socket of [userAlias]; [onReply] gets each socket's
     * `CallbackResponse {data}` or `{error}`. Returns how many sockets it was sent to.
     */
    fun sendCustomEvent(userAlias: String, eventName: String, data: Any?, onReply: (Any?) -> Unit = {}): Int =
        synchronized(lock) {
            val targets = sessionsOf(userAlias)
            targets.forEach { s ->
                s.client.sendEvent(eventName, object : AckCallback<Any>(Any::class.java, ACK_TIMEOUT_SECONDS) {
                    override fun onSuccess(result: Any?) = onReply(result)
                }, data ?: emptyMap<String, Any>())
            }
            targets.size
        }

    /** Pushes `user:force_disconnect` to every socket of [userAlias], then drops them once answered. */
    fun forceDisconnect(userAlias: String): Int =
        sendCustomEvent(userAlias, "user:force_disconnect", emptyMap<String, Any>()) {
            synchronized(lock) { sessionsOf(userAlias).forEach { it.client.disconnect() } }
        }

    // ---- handshake ----

    private fun authorize(auth: Any?, client: SocketIOClient): AuthTokenResult {
        val fields = auth as? Map<*, *> ?: emptyMap<Any, Any>()
        fun field(name: String): String? =
            fields[name]?.toString() ?: client.handshakeData.httpHeaders.get(name)
        val version = field("sdk-version")
        val refusal = if (version == null || !version.matches(Regex("\\d+(\\.\\d+)*.*"))) {
            Accounts.Refusal("sdk_version_invalid", "Missing or malformed sdk-version")
        } else {
            accounts.check(field("access-token"), field("app-id"), field("user-id"), field("terms"))
        }
        if (refusal != null) return AuthTokenResult(false, connectError(refusal))
        val token = accounts.token(field("access-token"))!!
        // netty-socketio sends the namespace's CONNECT after this returns, in the same task of the
        // channel's event loop (its connect listener fires earlier, at the engine's open, before
        // any auth); a task queued on that loop runs after the CONNECT went out.
        val loop = ThreadExecutorMap.currentExecutor() ?: timers
        loop.execute { synchronized(lock) { onConnected(client, token) } }
        return AuthTokenResult.AuthTokenResultSuccess
    }

    private fun connectError(refusal: Accounts.Refusal): Map<String, Any?> {
        val data = linkedMapOf<String, Any?>("code" to refusal.code, "message" to refusal.message)
        if (refusal.code == "terms_required") {
            data["terms"] = mapOf(
                Accounts.CONSENT_TERM to mapOf(
                    "title" to "Data treatment",
                    "body" to "Your name and call details are processed to run the call.",
                    "agree" to "Agree",
                    "disagree" to "Disagree",
                )
            )
        }
        return mapOf("message" to refusal.message, "data" to data)
    }

    private fun onConnected(client: SocketIOClient, token: Accounts.Token) {
        if (!client.isChannelOpen) return
        val session = Session(client, token.user)
        sessions[client.sessionId] = session
        armToken(session, token)
        val app = accounts.app(token.user.appId)
        client.sendEvent("switchboard:connected", mapOf(
            "user" to mapOf("userAlias" to token.user.userAlias, "allowCamera" to token.user.allowCamera),
            "company" to mapOf(
                "name" to (app?.name ?: token.user.appId),
                "theme" to mapOf("day" to mapOf("logo" to app?.logo.orEmpty()), "night" to mapOf("logo" to app?.logo.orEmpty())),
                "visualEffects" to mapOf("preselectedEffect" to app?.preselectedEffect, "effects" to emptyList<Any>()),
            ),
        ))
        client.sendEvent("room:active_calls", activeCalls(token.user.userAlias))
    }

    private fun onDisconnected(client: SocketIOClient) {
        val session = sessions.remove(client.sessionId) ?: return
        session.timers.forEach { it.cancel(false) }
        val alias = session.user.userAlias
        if (sessionsOf(alias).isNotEmpty()) return
        // The user's last socket is gone: they leave every room they were in.
        rooms.values.filter { alias in it.participants }.forEach { room ->
            val state = if (alias == room.initiator) "calling_user_disconnected" else "dialing_user_disconnected"
            if (room.participants[alias] != "answered" || room.participants.values.any { it != "answered" }) {
                pushToOthers(room, alias, "room:participant_status_changed",
                    mapOf("roomAlias" to room.roomAlias, "userAlias" to alias, "state" to state))
            }
            leaveRoom(room, alias, "user_disconnected")
        }
    }

    /** (Re)schedules the about-to-expire and expired pushes for the session's current token. */
    private fun armToken(session: Session, token: Accounts.Token) {
        session.token = token
        session.timers.forEach { it.cancel(false) }
        session.timers.clear()
        val now = System.currentTimeMillis()
        session.timers += timers.schedule({
            session.client.sendEvent("switchboard:access_token:is_about_to_expire",
                mapOf("expiresAt" to Instant.ofEpochMilli(token.expiresAt).toString()))
        }, maxOf(0L, token.expiresAt - expiryWarningMillis - now), TimeUnit.MILLISECONDS)
        session.timers += timers.schedule({
            session.client.sendEvent("switchboard:access_token:expired", emptyMap<String, Any>())
        }, maxOf(0L, token.expiresAt - now), TimeUnit.MILLISECONDS)
    }

    private fun updateToken(session: Session, data: Map<*, *>?): Map<String, Any?> {
        val value = data.string("accessToken")
        val refusal = accounts.check(value, session.user.appId, session.user.userAlias, Accounts.CONSENT_TERM)
        if (refusal != null) return fail(401, refusal.code, refusal.message)
        armToken(session, accounts.token(value)!!)
        return ok(null)
    }

    // ---- rooms ----

    private fun create(session: Session, data: Map<*, *>?): Map<String, Any?> {
        val callees = (data?.get("callee") as? List<*>).orEmpty().map { it.toString() }
        if (callees.isEmpty()) return fail(400, "callee_required", "No callee given")
        val caller = session.user
        callees.firstOrNull { accounts.user(it)?.appId != caller.appId || it == caller.userAlias }?.let {
            return fail(404, "callee_not_found", "Unknown callee $it")
        }
        val alias = UUID.randomUUID().toString()
        val room = Room(
            roomAlias = alias,
            appId = caller.appId,
            initiator = caller.userAlias,
            callType = data.string("callType") ?: "audio_video",
            recording = data.string("recording") ?: "none",
            duration = (data?.get("duration") as? Number)?.toInt() ?: 0,
            creationDate = Instant.now().toString(),
            joinUrl = "$publicUrl/join/$alias",
        )
        room.participants[caller.userAlias] = "answered"
        callees.forEach { room.participants[it] = "dialing" }
        rooms[alias] = room
        room.dialTimer = timers.schedule({ synchronized(lock) { dialTimedOut(room) } }, dialTimeoutMillis, TimeUnit.MILLISECONDS)
        callees.forEach { callee -> push(callee, "room:dial_incoming", describe(room, null)) }
        return ok(describe(room, caller.userAlias))
    }

    private fun joinUrl(session: Session, data: Map<*, *>?): Map<String, Any?> {
        val url = data.string("url")
        val room = rooms.values.firstOrNull { it.joinUrl == url && it.appId == session.user.appId }
            ?: return fail(404, "room_not_found", "No call at $url")
        val alias = session.user.userAlias
        if (room.participants[alias] != "answered") {
            room.participants[alias] = "answered"
            pushToOthers(room, alias, "room:participant:update",
                mapOf("roomAlias" to room.roomAlias, "userAlias" to alias, "state" to "answered"))
        }
        return ok(describe(room, alias))
    }

    private fun answer(session: Session, data: Map<*, *>?): Map<String, Any?> {
        val alias = session.user.userAlias
        val room = rooms[data.string("roomAlias")] ?: return fail(404, "room_not_found", "No such call")
        val status = room.participants[alias]
        if (status != "dialing" && status != "ringing") return fail(409, "not_dialed", "$alias is not being dialed")
        room.participants[alias] = "answered"
        if (room.participants.values.none { it != "answered" }) room.dialTimer?.cancel(false)
        pushToOthers(room, alias, "room:dial_answered", mapOf("roomAlias" to room.roomAlias, "userAlias" to alias))
        // The user's other devices stop ringing.
        sessionsOf(alias).filter { it !== session }.forEach {
            it.client.sendEvent("room:dial_stopped", mapOf("roomAlias" to room.roomAlias, "userAlias" to alias,
                "reason" to "answered_on_another_device"))
        }
        return ok(mapOf("roomAlias" to room.roomAlias, "callHost" to callHost(room, alias)))
    }

    private fun ringing(session: Session, data: Map<*, *>?): Map<String, Any?> {
        val alias = session.user.userAlias
        val room = rooms[data.string("roomAlias")] ?: return fail(404, "room_not_found", "No such call")
        if (room.participants[alias] == "dialing") {
            room.participants[alias] = "ringing"
            pushToOthers(room, alias, "room:participant:update",
                mapOf("roomAlias" to room.roomAlias, "userAlias" to alias, "state" to "ringing"))
        }
        return ok(mapOf("roomAlias" to room.roomAlias, "userAlias" to alias))
    }

    private fun upgrade(session: Session, data: Map<*, *>?): Map<String, Any?> {
        val alias = session.user.userAlias
        val room = rooms[data.string("roomAlias")] ?: return fail(404, "room_not_found", "No such call")
        if (room.participants[alias] != "answered") return fail(403, "not_in_call", "$alias is not in the call")
        if (room.callType != "audio_upgradable") return fail(409, "call_not_upgradable", "A ${room.callType} call can't be upgraded")
        room.callType = "audio_video"
        pushToOthers(room, alias, "room:video_upgraded", mapOf("roomAlias" to room.roomAlias, "userAlias" to alias))
        return ok(mapOf("roomAlias" to room.roomAlias, "userAlias" to alias))
    }

    private fun leave(session: Session, roomAlias: String?, reason: String?): Map<String, Any?> {
        val alias = session.user.userAlias
        val room = rooms[roomAlias] ?: return fail(404, "room_not_found", "No such call")
        if (alias !in room.participants) return fail(403, "not_in_call", "$alias is not in the call")
        leaveRoom(room, alias, reason ?: "hangup")
        // The user's other devices drop the call too.
        sessionsOf(alias).filter { it !== session }.forEach {
            it.client.sendEvent("room:dial_stopped", mapOf("roomAlias" to room.roomAlias, "userAlias" to alias, "reason" to (reason ?: "hangup")))
        }
        return ok(mapOf("roomAlias" to room.roomAlias, "userAlias" to alias))
    }

    /**
     * Takes [alias] out of [room]. A callee who had not answered declines; a caller who leaves
     * while callees ring stops their ringing; when fewer than two remain the room is deleted and
     * whoever was not told yet gets `room:deleted`.
     */
    private fun leaveRoom(room: Room, alias: String, reason: String) {
        val status = room.participants.remove(alias) ?: return
        room.callTokens.remove(alias)
        val told = mutableSetOf<String>()
        val event = mapOf("roomAlias" to room.roomAlias, "userAlias" to alias, "reason" to reason)
        if (status != "answered") {
            room.participants.filterValues { it == "answered" }.keys.forEach { push(it, "room:dial_declined", event); told += it }
        } else if (alias == room.initiator) {
            room.participants.filterValues { it != "answered" }.keys.toList().forEach {
                push(it, "room:dial_stopped", event)
                room.participants.remove(it)
            }
        }
        if (room.participants.size < 2) {
            room.dialTimer?.cancel(false)
            rooms.remove(room.roomAlias)
            room.participants.keys.filter { it !in told }.forEach { push(it, "room:deleted", event) }
        }
    }

    private fun dialTimedOut(room: Room) {
        if (rooms[room.roomAlias] !== room) return
        room.participants.filterValues { it != "answered" }.keys.toList().forEach { alias ->
            room.participants.remove(alias)
            push(alias, "room:dial_stopped", mapOf("roomAlias" to room.roomAlias, "userAlias" to alias, "reason" to "dial_timeout"))
        }
        if (room.participants.size < 2) {
            rooms.remove(room.roomAlias)
            room.participants.keys.forEach {
                push(it, "room:deleted", mapOf("roomAlias" to room.roomAlias, "reason" to "dial_timeout"))
            }
        }
    }

    private fun activeCalls(userAlias: String): List<Map<String, Any?>> =
        rooms.values.filter { userAlias in it.participants }.map { describe(it, userAlias.takeIf { _ -> it.participants[userAlias] == "answered" }) }

    /** The room as `DialCallResponse`; [hostFor] gets a call host of its own when given. */
    private fun describe(room: Room, hostFor: String?): Map<String, Any?> = linkedMapOf(
        "roomAlias" to room.roomAlias,
        "callHost" to hostFor?.let { callHost(room, it) },
        "initiator" to room.initiator,
        "users" to room.participants.map { (alias, status) -> mapOf("user" to mapOf("userAlias" to alias), "status" to status) },
        "options" to mapOf(
            "duration" to room.duration,
            "recording" to room.recording,
            "creationDate" to room.creationDate,
            "callType" to room.callType,
            "live" to true,
        ),
        "joinUrl" to room.joinUrl,
    )

    private fun callHost(room: Room, userAlias: String): Map<String, Any?> {
        val jwt = room.callTokens.getOrPut(userAlias) { UUID.randomUUID().toString() }
        return mapOf("jwt" to jwt, "url" to publicUrl, "query" to "token=$jwt", "path" to callPath)
    }

    // ---- users ----

    private fun getUser(session: Session, data: Map<*, *>?): Map<String, Any?> {
        val user = accounts.user(data.string("user").orEmpty())?.takeIf { it.appId == session.user.appId }
            ?: return fail(404, "user_not_found", "Unknown user ${data.string("user")}")
        return ok(describe(user))
    }

    private fun updateUser(session: Session, data: Map<*, *>?): Map<String, Any?> {
        val user = session.user
        user.displayName = data.string("displayName")
        user.avatar = data.string("avatar")
        val details = describe(user)
        sessions.values.filter { user.userAlias in it.subscriptions || it.user === user }
            .forEach { it.client.sendEvent("user:update", details) }
        return ok(details)
    }

    // The socket's JSON leaves out null values; the client's user model expects its nullable fields present.
    private fun describe(user: Accounts.User): Map<String, Any?> = mapOf(
        "userAlias" to user.userAlias,
        "allowCamera" to user.allowCamera,
        "displayName" to (user.displayName ?: NullNode.instance),
        "avatar" to (user.avatar ?: NullNode.instance),
    )

    // ---- plumbing ----

    private fun sessionsOf(userAlias: String) = sessions.values.filter { it.user.userAlias == userAlias }

    private fun push(userAlias: String, event: String, data: Any) =
        sessionsOf(userAlias).forEach { it.client.sendEvent(event, data) }

    private fun pushToOthers(room: Room, userAlias: String, event: String, data: Any) =
        room.participants.keys.filter { it != userAlias }.forEach { push(it, event, data) }

    /** Registers [handler] for [event]; its result is sent back as the ack. */
    private fun on(event: String, handler: (Session, Map<*, *>?) -> Map<String, Any?>) {
        server.addEventListener(event, Any::class.java) { client: SocketIOClient, data: Any?, ack: AckRequest ->
            val reply = synchronized(lock) {
                val session = sessions[client.sessionId]
                if (session == null) fail(401, "not_connected", "Not connected") else handler(session, data as? Map<*, *>)
            }
            if (ack.isAckRequested) ack.sendAckData(reply)
        }
    }

    private fun ok(data: Any?): Map<String, Any?> = mapOf("status" to 200, "data" to data, "error" to null)

    private fun fail(status: Int, code: String, message: String): Map<String, Any?> =
        mapOf("status" to status, "data" to null, "error" to mapOf("code" to code, "message" to message))

    private fun Map<*, *>?.string(key: String): String? = this?.get(key)?.toString()

    companion object {
        const val PATH = "/sdk/socket"
        private const val ACK_TIMEOUT_SECONDS = 15
    }
}
