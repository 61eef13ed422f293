/*
 * Talks to StandInBackend through a raw socket.io client rather than RoomClient, and decodes the
 * replies with the app's models and toSdkError. setUp registers app-1 with alice and bob, whose
 * display names are upper-cased, and carol, who must accept terms. It builds a Sandbox EU
 * HostConfig whose OkHttpClient routes that host to the backend, then starts the backend under
 * that URL. Each Peer opens one socket with the connection's auth map and queues the first
 * argument of selected events. request emits with an ack and blocks until the ack arrives.
 */
package app.calls

import app.auth.Deployment
import app.auth.HostConfig
import app.auth.Region
import app.networking.models.AuthResponse
import app.networking.models.ConnectionError
import app.networking.models.DialActionResponse
import app.networking.models.DialCallResponse
import app.networking.models.ActiveCallsListResponse
import app.networking.models.CallClientUser
import app.networking.models.DeclineCallResponse
import app.networking.models.Response
import app.networking.models.RoomResponse
import app.networking.models.StopDialResponse
import app.socket.toSdkError
import backend.StandInBackend
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import kotlinx.serialization.decodeFromString
import logging.PriorityLogger
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import z8.json
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The switchboard jobs against the stand-in backend, spoken by the real socket.io client with the
 * library's host setting (HostConfig.baseUrl reached through the configured OkHttpClient) and read
 * back with the library's own models and error mapping.
 */
class SwitchboardBackendTest {

    private val backend = StandInBackend()
    private val sockets = mutableListOf<Socket>()
    private lateinit var config: HostConfig

    @Before
    fun setUp() {
        backend.accounts.addApp(APP)
        listOf("alice", "bob").forEach { backend.accounts.addUser(APP, it, displayName = it.uppercase()) }
        backend.accounts.addUser(APP, "carol", termsRequired = true)
        // This object does not override baseUrl, so it comes from HostConfig itself. Reading
        // tracker here throws; only the delegating config below supplies one.
        val sandbox = object : HostConfig {
            override val logger: PriorityLogger? = null
            override val appId = APP
            override val deployment = Deployment.Sandbox
            override val region = Region.Eu
            override val tracker: OkHttpClient get() = error("set below")
        }
        // Gets the bare host name of baseUrl, which is what backend.route intercepts.
        val host = okhttp3.HttpUrl.Builder().scheme("https").host(sandbox.baseUrl.removePrefix("https://")).build().host
        // Every request this client makes to that host is routed to the backend.
        val http = OkHttpClient.Builder().addInterceptor(backend.route(host)).build()
        // Delegation keeps every other sandbox value and replaces only tracker.
        config = object : HostConfig by sandbox {
            override val tracker = http
        }
        // Starting with baseUrl as the public URL makes addresses the backend hands out, such as
        // callHost.url, equal config.baseUrl, as the dial test asserts.
        backend.start(publicUrl = config.baseUrl)
    }

    @After
    fun tearDown() {
        sockets.forEach { it.close() }
        backend.stop()
    }

    /** A socket set up as the switchboard connection sets it up, recording the named events. */
    private inner class Peer(user: String, token: String, terms: String? = null) {
        /**
         * One queue per event name, filled in init; next on a name that was never registered
         * throws from getValue.
         */
        val events = mutableMapOf<String, LinkedBlockingQueue<String>>()
        val socket: Socket = IO.socket(config.baseUrl, IO.Options().apply {
            path = "/sdk/socket"
            query = "api-version=2.1.0"
            // With reconnection off, a refused connect produces one connect_error instead of
            // repeated attempts.
            reconnection = false
            transports = arrayOf(io.socket.engineio.client.transports.WebSocket.NAME, io.socket.engineio.client.transports.Polling.NAME)
            // The terms entry is added only when a consent name is given.
            auth = buildMap {
                put("client", "android"); put("sdk-name", "sdk"); put("sdk-version", "2.1.0")
                put("user-id", user); put("app-id", APP); put("access-token", token)
                terms?.let { put("terms", it) }
            }
            // Both polling and WebSocket traffic go through config.tracker, so both reach the
            // routed backend.
            callFactory = config.tracker
            webSocketFactory = config.tracker
        }).also { sockets += it }

        /**
         * Listeners are attached before connect, so early events such as switchboard:connected and
         * room:active_calls are not missed.
         */
        init {
            listOf(Socket.EVENT_CONNECT_ERROR, "switchboard:connected", "room:active_calls", "room:dial_incoming",
                "room:dial_answered", "room:dial_declined", "room:dial_stopped", "room:deleted",
                "room:participant:update", "room:video_upgraded", "user:update",
                "switchboard:access_token:is_about_to_expire").forEach { name ->
                val queue = LinkedBlockingQueue<String>()
                events[name] = queue
                // Only the first argument is kept, as its toString. JSON payloads become JSON text
                // for decoding, and a missing argument becomes "null".
                socket.on(name) { args -> queue.add(args.firstOrNull().toString()) }
            }
            socket.connect()
        }

        /**
         * Waits up to 10 s for the named event.
         */
        fun next(event: String): String =
            events.getValue(event).poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no $event")

        /** Emits like RoomClient does and returns the raw ack. */
        fun request(event: String, payload: Any): String {
            val reply = LinkedBlockingQueue<String>()
            socket.emit(event, payload, Ack { args -> reply.add(args.firstOrNull().toString()) })
            // Waits up to 5 s for the ack.
            return reply.poll(5, TimeUnit.SECONDS) ?: throw AssertionError("no ack for $event")
        }
    }

    private fun connected(user: String): Peer =
        Peer(user, backend.accounts.issueToken(user)).also { it.next("switchboard:connected") }

    /**
     * The connect_error payload is decoded as a ConnectionError and its data mapped by toSdkError
     * to a ChatException subtype.
     */
    private fun refusal(peer: Peer): ChatException =
        json.decodeFromString<ConnectionError>(peer.next(Socket.EVENT_CONNECT_ERROR)).data.toSdkError()

    @Test
    fun connectCarriesTheTokenAndRefusalsReachTheCallerAsTheirOwnErrors() {
        val alice = Peer("alice", backend.accounts.issueToken("alice"))
        val auth = json.decodeFromString<AuthResponse>(alice.next("switchboard:connected"))
        assertEquals("alice", auth.user.userAlias)
        // A freshly connected user gets an empty active-call list.
        assertEquals("[]", alice.next("room:active_calls"))

        // A token never issued maps to ProtocolException, one issued with a negative ttl to
        // TimeoutException, and bob's token used as alice to ClientException.
        assertTrue(refusal(Peer("bob", "forged")) is ProtocolException)
        assertTrue(refusal(Peer("bob", backend.accounts.issueToken("bob", ttlMillis = -1))) is TimeoutException)
        assertTrue(refusal(Peer("alice", backend.accounts.issueToken("bob"))) is ClientException)
        val terms = refusal(Peer("carol", backend.accounts.issueToken("carol")))
        assertTrue(terms is TermsException)
        // The same carol login succeeds once the terms consent is sent in the auth map.
        Peer("carol", backend.accounts.issueToken("carol"), terms = "user_data_treatment_consent")
            .next("switchboard:connected")
    }

    @Test
    fun aTokenAboutToExpireIsUpdated() {
        // The token lives 30 s, so this passes only if the expiry warning arrives within next's 10
        // s wait.
        val alice = Peer("alice", backend.accounts.issueToken("alice", ttlMillis = 30_000))
        alice.next("switchboard:connected")
        assertNotNull(alice.next("switchboard:access_token:is_about_to_expire"))
        val ok = json.decodeFromString<Response<String>>(
            alice.request("switchboard:access_token:update", JSONObject().put("accessToken", backend.accounts.issueToken("alice"))))
        assertNull(ok.error)
        val refused = json.decodeFromString<Response<String>>(
            alice.request("switchboard:access_token:update", JSONObject().put("accessToken", backend.accounts.issueToken("bob"))))
        assertEquals("access_token_invalid_user", refused.error?.code)
    }

    @Test
    fun dialRingsTheCalleeWhoAnswersThenHangsUp() {
        val alice = connected("alice")
        val bob = connected("bob")
        // The create reply must carry a call host with a jwt, and its URL must be the configured
        // baseUrl.
        val created = json.decodeFromString<Response<DialCallResponse>>(alice.request("room:create",
            JSONObject("""{"callee":["bob"],"recording":"none","duration":0,"callType":"audio_upgradable"}""")))
        val room = created.data!!
        assertNotNull(room.callHost?.jwt)
        assertEquals(config.baseUrl, room.callHost?.url)

        val incoming = json.decodeFromString<DialCallResponse>(bob.next("room:dial_incoming"))
        assertEquals(room.roomAlias, incoming.roomAlias)
        assertEquals("alice", incoming.participants!!.caller.userId)

        // Bob reporting on the room tells alice he is ringing.
        bob.request("room:participant:update", JSONObject().put("roomAlias", room.roomAlias))
        assertTrue(alice.next("room:participant:update").contains("ringing"))

        val answered = json.decodeFromString<Response<DialActionResponse>>(
            bob.request("room:dial_answer", JSONObject().put("roomAlias", room.roomAlias)))
        assertNotNull(answered.data?.callHost?.jwt)
        assertEquals("bob", json.decodeFromString<RoomResponse>(alice.next("room:dial_answered")).userAlias)

        val upgraded = json.decodeFromString<Response<RoomResponse>>(
            alice.request("room:upgrade_video", JSONObject().put("roomAlias", room.roomAlias)))
        assertEquals("alice", upgraded.data?.userAlias)
        assertTrue(bob.next("room:video_upgraded").contains(room.roomAlias!!))

        // Listing takes an empty payload and must return only the one room.
        val active = json.decodeFromString<Response<ActiveCallsListResponse>>(alice.request("room:get_active_calls_list", ""))
        assertEquals(listOf(room.roomAlias), active.data!!.activeCalls.map { it.roomAlias })

        // Leaving with reason "hangup" sends alice room:deleted naming bob and removes the room.
        bob.request("room:leave", JSONObject().put("roomAlias", room.roomAlias).put("reason", "hangup"))
        val deleted = json.decodeFromString<StopDialResponse>(alice.next("room:deleted"))
        assertEquals("bob", deleted.userAlias)
        assertEquals(emptyList<String>(), backend.switchboard.roomAliases())
    }

    @Test
    fun aDeclinedDialTellsTheCallerAndEndsTheRoom() {
        val alice = connected("alice")
        val bob = connected("bob")
        val room = json.decodeFromString<Response<DialCallResponse>>(
            alice.request("room:create", JSONObject("""{"callee":["bob"]}"""))).data!!
        bob.next("room:dial_incoming")
        // Leaving with reason "declined" sends alice room:dial_declined instead, and the room is
        // still removed.
        bob.request("room:leave", JSONObject().put("roomAlias", room.roomAlias).put("reason", "declined"))
        val declined = json.decodeFromString<DeclineCallResponse>(alice.next("room:dial_declined"))
        assertEquals("bob", declined.userAlias)
        assertEquals(emptyList<String>(), backend.switchboard.roomAliases())
    }

    @Test
    fun userDetailsAreReadAndUpdatesReachSubscribers() {
        val alice = connected("alice")
        val bob = connected("bob")
        // Bob subscribes to alice, so alice's profile update is pushed to him. user:get then
        // returns the stored avatar, and an unknown user yields user_not_found.
        bob.request("users:sub", JSONObject().put("users", org.json.JSONArray(listOf("alice"))))
        alice.request("user:update", JSONObject().put("displayName", "Alice A").put("avatar", "a.png"))
        assertEquals("Alice A", json.decodeFromString<CallClientUser>(bob.next("user:update")).displayName)
        val read = json.decodeFromString<Response<CallClientUser>>(bob.request("user:get", JSONObject().put("user", "alice")))
        assertEquals("a.png", read.data?.avatar)
        assertEquals("user_not_found",
            json.decodeFromString<Response<CallClientUser>>(bob.request("user:get", JSONObject().put("user", "zed"))).error?.code)
    }

    private companion object {
        const val APP = "app-1"
    }
}
