/*
 * RoomClient keeps one socket connection to a switchboard server: it sends room and user requests
 * and turns events pushed by the server into observer callbacks. The constructor takes its
 * endpoint from the dialing host, and init binds the event handlers. Most requests emit a payload
 * with a TimeoutAck that waits 15 seconds. The reply is parsed into Response<T>, and the result or
 * error is handed to the caller's callbacks through runOnIoThread. Pushed events go through
 * parse() to the client or incomingObservers proxies. The connection is opened by acceptTerms, and
 * createCall and startCall fail at once unless the state is CONNECTED.
 */
package app.calls

import app.ack.AckTimeoutError
import app.ack.TimeoutAck
import app.auth.TermItem
import app.auth.HostConfig
import call2.Call2
import call2.CallOptions
import app.support.ExecutorProvider
import app.networking.models.ActiveCall
import app.networking.models.ActiveCallsListResponse
import app.networking.models.CallClientUser
import app.networking.models.CallClientUserDetailsUpdate
import app.networking.models.CallClientUserListRequest
import app.networking.models.CallClientUserRequest
import app.networking.models.CallHost
import app.networking.models.CallOptionResponse
import app.networking.models.ClientParseError
import app.networking.models.ClientSupportDetails
import app.networking.models.ClientTimeoutError
import app.networking.models.ConnectionError
import app.networking.models.DeclineCallResponse
import app.networking.models.DialActionRequest
import app.networking.models.DialActionResponse
import app.networking.models.DialCallRequest
import app.networking.models.DialCallResponse
import app.networking.models.DialingHost
import app.networking.models.JoinCallRequest
import app.networking.models.ParticipantUpdateRequest
import app.networking.models.ParticipantUpdateResponse
import app.networking.models.Response
import app.networking.models.RoomLeaveRequest
import app.networking.models.RoomRequest
import app.networking.models.RoomResponse
import app.networking.models.StopDialResponse
import app.networking.models.logDeprecation
import app.networking.models.toCallEndReason
import app.networking.models.toReasonValue
import app.networking.models.toCallState
import observer.ObserverCollection as ObserverInvocationHandler
import call.participant.BaseCallParticipants
import z8.json
import app.socket.AccessTokenManager
import app.socket.BaseConnection
import app.socket.ConnectionState
import app.socket.SwitchboardApi
import app.socket.toJson
import app.socket.toSdkError
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import io.socket.client.Ack
import org.json.JSONArray
import org.json.JSONObject
import java.lang.reflect.Proxy
import java.util.Locale

/**
 * The dialing host supplies the socket path, the query used as hostname, and the base URL; userId
 * and configuration go to BaseConnection.
 */
internal class RoomClient(
    configuration: HostConfig,
    userId: String,
    dialingHost: DialingHost,
) : BaseConnection<ClientListener, ClientBroadcaster>(userId, configuration), SwitchboardApi {
    override val path = dialingHost.path
    override val hostname: String = dialingHost.query
    override val baseUrl: String = dialingHost.url
    override val timeout: Int = Int.MAX_VALUE
    /**
     * Delays are in milliseconds: reconnection attempts start at 1000 and are capped at 5000, with
     * each wait varied by the 0.5 randomization factor.
     */
    override val reconnectionDelay: Long = 1000L
    override val reconnectionDelayMax: Long = 5000L
    override val randomizationFactor: Double = 0.5
    override val isSecureConnection: Boolean = true
    /**
     * Each call on this proxy is passed to an ObserverCollection handler created with the default
     * dispatcher. It is the target of addObserver/removeObserver and of most socket events below.
     */
    override val client: ClientBroadcaster = Proxy.newProxyInstance(
        ClientBroadcaster::class.java.classLoader,
        arrayOf(ClientBroadcaster::class.java),
        ObserverInvocationHandler<ClientBroadcaster>(ExecutorProvider.defaultDispatcher),
    ) as ClientBroadcaster
    /**
     * This second proxy of the same kind serves EventListener observers added through setObserver;
     * only room:dial_incoming notifies it.
     */
    val incomingObservers: EventBroadcaster = Proxy.newProxyInstance(
        EventBroadcaster::class.java.classLoader,
        arrayOf(EventBroadcaster::class.java),
        ObserverInvocationHandler<EventBroadcaster>(ExecutorProvider.defaultDispatcher),
    ) as EventBroadcaster
    /**
     * The token manager is given this connection; only refreshToken uses it.
     */
    private val channelHandler: AccessTokenManager = AccessTokenManager(configuration.logger, this)

    /**
     * Handlers are bound once at construction; bindSocketEvents binds none of its own events when
     * there is no current socket yet.
     */
    init {
        bindSocketEvents()
    }

    /**
     * The locale header carries only the language code, for example "en" for an English locale. It
     * is written before connecting in acceptTerms and again after a token refresh succeeds.
     */
    private fun setAuthHeaders(accessToken: String) {
        headers["locale"] = Locale.getDefault().language
        headers["access-token"] = accessToken
    }

    /**
     * The base handlers are bound first. Each handler below wraps its work in runCatching, so a
     * payload that fails to parse or lacks a required field is dropped with no callback.
     */
    override fun bindSocketEvents() {
        super.bindSocketEvents()
        val socket = currentSocket ?: return
        socket.on("switchboard:client:deprecated") { args ->
            runCatching {
                val arg = args.parse<ClientSupportDetails>()
                arg.logDeprecation(configuration.logger)
            }
        }
        socket.on("room:dial_incoming") { args ->
            runCatching {
                val arg = args.parse<DialCallResponse>()
                // A missing roomAlias or participants makes the !! throw; runCatching swallows it,
                // so no incoming-call event is sent.
                incomingObservers.onEvent(arg.roomAlias!!, arg.options, arg.participants!!)
            }
        }
        socket.on("room:dial_answered") { args ->
            runCatching {
                val arg = args.parse<RoomResponse>()
                client.onConnected(arg.roomAlias, arg.userAlias.orEmpty())
            }
        }
        socket.on("room:dial_declined") { args ->
            runCatching {
                val arg = args.parse<DeclineCallResponse>()
                // The server's reason string is mapped to a call end reason before observers see
                // it.
                client.onMessageReceived(arg.roomAlias, arg.userAlias, arg.reason.toCallEndReason())
            }
        }
        socket.on("room:dial_stopped") { args ->
            runCatching {
                val arg = args.parse<StopDialResponse>()
                client.onMessageUpdated(arg.roomAlias, arg.userAlias.orEmpty(), arg.reason.toCallEndReason())
            }
        }
        // A deleted room is reported exactly like a stopped dial, using the same response type and
        // the same observer call.
        socket.on("room:deleted") { args ->
            runCatching {
                val arg = args.parse<StopDialResponse>()
                client.onMessageUpdated(arg.roomAlias, arg.userAlias.orEmpty(), arg.reason.toCallEndReason())
            }
        }
        socket.on("room:participant_status_changed") { args ->
            runCatching {
                val arg = args.parse<ParticipantUpdateResponse>()
                // Updates with no reason are ignored; the two participant events on this and the
                // next handler share one handling path.
                arg.reason?.let { client.onAuthResult(arg.roomAlias, arg.userAlias, it.toCallState()) }
            }
        }
        socket.on("room:participant:update") { args ->
            runCatching {
                val arg = args.parse<ParticipantUpdateResponse>()
                arg.reason?.let { client.onAuthResult(arg.roomAlias, arg.userAlias, it.toCallState()) }
            }
        }
        socket.on("room:video_upgraded") { args ->
            runCatching {
                val arg = args.parse<RoomResponse>()
                client.onUserRemoved(arg.roomAlias, arg.userAlias.orEmpty())
            }
        }
        socket.on("user:update") { args ->
            runCatching {
                val arg = args.parse<CallClientUser>()
                client.onStatusChanged(arg)
            }
        }
        socket.on("room:active_calls") { args ->
            runCatching {
                // The list arrives as a JSON array, which parse() decodes from the first argument.
                val arg = args.parse<List<DialCallResponse>>()
                // An entry missing roomAlias or participants is skipped; the others are still listed.
                val activeCalls = arg.mapNotNull { ActiveCall(it.roomAlias ?: return@mapNotNull null, it.joinUrl, it.options, it.participants ?: return@mapNotNull null) }
                client.onItemsReceived(activeCalls)
                // Observers get the active call list first, then a connected notice carrying this
                // client.
                client.onConnected(this)
            }
        }
    }

    override fun addObserver(observer: ClientListener) {
        client.add(observer)
    }

    override fun removeObserver(observer: ClientListener) {
        client.remove(observer)
    }

    override fun joinChannel(roomAlias: String) {
        // The acknowledgement is empty, so the server's reply is ignored and nothing reports
        // success or failure.
        currentSocket?.emit("room:participant:update", ParticipantUpdateRequest(roomAlias).asPayload(), Ack { })
    }

    override fun createCall(
        users: List<String>,
        callOptions: CallOptions,
        success: (String, CallHost, CallOptionResponse?, BaseCallParticipants) -> Unit,
        error: (String, String) -> Unit,
    ) {
        // When not connected, the error callback gets an empty code and message, nothing is
        // emitted, and the callback still runs through runOnIoThread.
        if (state != ConnectionState.CONNECTED) {
            runOnIoThread { error("", "") }
            return
        }
        val args = DialCallRequest(
            users,
            callOptions.recording,
            callOptions.duration,
            callOptions.callType
        )
        // Fifteen seconds, after which TimeoutAck calls onSuccess with an AckTimeoutError.
        val timeoutTime: Long = 15000 // time before a request will expire and presumably fail
        // With no current socket nothing is emitted and neither callback ever runs.
        currentSocket?.emit("room:create", args.asPayload(), object : TimeoutAck(timeoutTime) {
            override fun onSuccess(vararg args: Any?) {
                try {
                    // The timeout marker arrives as the first argument in place of a reply; the
                    // caller gets ClientTimeoutError's code and message.
                    if (args.firstOrNull() is AckTimeoutError) {
                        val timeoutError = ClientTimeoutError()
                        runOnIoThread { error(timeoutError.code, timeoutError.message) }
                        return
                    }
                    val response = args.parse<Response<DialCallResponse>>()
                    runOnIoThread function@{
                        // An error reply goes to error; if any of these fields is missing,
                        // neither success nor error runs for this request.
                        val data = response.data ?: return@function error(response.error?.code.orEmpty(), response.error?.message.orEmpty())
                        val roomAlias = data.roomAlias ?: return@function
                        val callInfo = data.callHost ?: return@function
                        val participants = data.participants ?: return@function
                        success(roomAlias, callInfo, data.options, participants)
                    }
                } catch (exception: Throwable) {
                    // Any parse failure becomes a ClientParseError; an exception without a message
                    // gets the fixed "unknown parse error" text.
                    val parseError = ClientParseError(reason = exception.message ?: "unknown parse error")
                    runOnIoThread { error(parseError.code, parseError.message) }
                }
            }
        })
    }

    override fun verifyUser(
        displayName: String?,
        uriString: String?,
        callback: (Boolean) -> Unit,
    ) {
        // The callback gets true whenever any acknowledgement arrives. It is never called with
        // false here, and there is no timeout, so with no reply it never runs.
        currentSocket?.emit("user:update", CallClientUserDetailsUpdate(displayName, uriString).asPayload(), Ack {
            callback(true)
        })
    }

    override fun acceptTerms(accessToken: String, agreededTerms: Array<TermItem>) {
        // Term names are joined with ";", so terms named A and B give "A;B". An empty array leaves
        // any terms header set earlier unchanged.
        if (agreededTerms.isNotEmpty()) headers["terms"] =
            agreededTerms.joinToString(";") { it.name }
        setAuthHeaders(accessToken)
        // The headers must be set before connect so the handshake carries them.
        super.connect()
    }

    override fun fetchUser(
        user: String,
        success: (CallClientUser) -> Unit,
        error: (String) -> Unit,
    ) {
        val timeoutTime: Long = 15000 // time before a request will expire and presumably fail
        // Unlike createCall, this request does not check the connection state; error receives only
        // a message, never a code.
        currentSocket?.emit("user:get", CallClientUserRequest(user).asPayload(), object : TimeoutAck(timeoutTime) {
            override fun onSuccess(vararg args: Any?) {
                try {
                    if (args.firstOrNull() is AckTimeoutError) {
                        val timeoutError = ClientTimeoutError()
                        runOnIoThread { error(timeoutError.message) }
                        return
                    }
                    val response = args.parse<Response<CallClientUser>>()
                    runOnIoThread function@{
                        // A reply without data reports the server's error message, or an empty
                        // string when the reply has no error object.
                        val data = response.data ?: return@function error(response.error?.message.orEmpty())
                        success(data)
                    }
                } catch (exception: Throwable) {
                    val parseError = ClientParseError(reason = exception.message ?: "unknown parse error")
                    runOnIoThread { error(parseError.message) }
                }
            }
        })
    }

    override fun setObserver(observer: EventListener) {
        incomingObservers.add(observer)
    }

    override fun startCall(
        url: String,
        onSuccess: (String, CallHost, CallOptionResponse?, BaseCallParticipants) -> Unit,
        onError: (String, String) -> Unit,
    ) {
        if (state != ConnectionState.CONNECTED) {
            runOnIoThread { onError("", "") }
            return
        }
        val timeoutTime: Long = 15000 // time before a request will expire and presumably fail
        // This joins a room by URL and follows createCall's reply handling: if roomAlias, callHost
        // or participants is missing, neither callback runs.
        currentSocket?.emit("room:join_url", JoinCallRequest(url).asPayload(), object : TimeoutAck(timeoutTime) {
            override fun onSuccess(vararg args: Any?) {
                try {
                    if (args.firstOrNull() is AckTimeoutError) {
                        val timeoutError = ClientTimeoutError()
                        runOnIoThread { onError(timeoutError.code, timeoutError.message) }
                        return
                    }
                    val response = args.parse<Response<DialCallResponse>>()
                    runOnIoThread function@{
                        val data = response.data ?: return@function onError(response.error?.code.orEmpty(), response.error?.message.orEmpty())
                        val roomAlias = data.roomAlias ?: return@function
                        val callInfo = data.callHost ?: return@function
                        val participants = data.participants ?: return@function
                        onSuccess(roomAlias, callInfo, data.options, participants)
                    }
                } catch (exception: Throwable) {
                    val parseError = ClientParseError(reason = exception.message ?: "unknown parse error")
                    runOnIoThread { onError(parseError.code, parseError.message) }
                }
            }
        })
    }

    override fun sendCallState(
        callID: String,
        reason: Call2.CallEndReason,
        success: (() -> Unit)?,
        error: ((String) -> Unit)?,
    ) {
        val timeoutTime: Long = 15000 // time before a request will expire and presumably fail
        // The end reason is converted to its wire value for the leave request; both callbacks are
        // optional and may be null.
        currentSocket?.emit("room:leave", RoomLeaveRequest(callID, reason.toReasonValue()).asPayload(), object : TimeoutAck(timeoutTime) {
            override fun onSuccess(vararg args: Any?) {
                try {
                    if (args.firstOrNull() is AckTimeoutError) {
                        val timeoutError = ClientTimeoutError()
                        runOnIoThread { error?.invoke(timeoutError.message) }
                        return
                    }
                    // The result is parsed to validate it; an unparseable body or an error reply
                    // calls error instead of success.
                    val response = args.parse<Response<RoomResponse>>()
                    // Only a reply with no data and an error counts as failure. A reply with both
                    // data and error null still reaches success.
                    if (response.data == null && response.error != null) {
                        runOnIoThread { error?.invoke(response.error?.message.orEmpty()) }
                        return
                    }
                    runOnIoThread { success?.invoke() }
                } catch (exception: Throwable) {
                    val parseError = ClientParseError(reason = exception.message ?: "unknown parse error")
                    runOnIoThread { error?.invoke(parseError.message) }
                }
            }
        })
    }

    override fun loadProfile(
        callID: String,
        success: (CallHost) -> Unit,
        error: (String) -> Unit,
    ) {
        val timeoutTime: Long = 15000 // time before a request will expire and presumably fail
        // This answers an incoming dial; on success the caller gets only the call host from the
        // reply.
        currentSocket?.emit("room:dial_answer", DialActionRequest(callID).asPayload(), object : TimeoutAck(timeoutTime) {
            override fun onSuccess(vararg args: Any?) {
                try {
                    if (args.firstOrNull() is AckTimeoutError) {
                        val timeoutError = ClientTimeoutError()
                        runOnIoThread { error?.invoke(timeoutError.message) }
                        return
                    }
                    val response = args.parse<Response<DialActionResponse>>()
                    runOnIoThread function@{
                        val data = response.data ?: return@function error(response.error?.message.orEmpty())
                        // A reply whose data has no callHost calls neither callback.
                        val callInfo = data.callHost ?: return@function
                        success(callInfo)
                    }
                } catch (exception: Throwable) {
                    val parseError = ClientParseError(reason = exception.message ?: "unknown parse error")
                    runOnIoThread { error?.invoke(parseError.message) }
                }
            }
        })
    }

    override fun listCalls(success: (List<ActiveCall>) -> Unit, error: (String) -> Unit) {
        // The request carries no parameters, so an empty string is sent through asPayload as JSON.
        val args = ""
        val timeoutTime: Long = 15000 // time before a request will expire and presumably fail
        currentSocket?.emit("room:get_active_calls_list", args.asPayload(), object : TimeoutAck(timeoutTime) {
            override fun onSuccess(vararg args: Any?) {
                try {
                    if (args.firstOrNull() is AckTimeoutError) {
                        val timeoutError = ClientTimeoutError()
                        runOnIoThread { error(timeoutError.message) }
                        return
                    }
                    val response = args.parse<Response<ActiveCallsListResponse>>()
                    val data = response.data
                    if (data != null) {
                        // Here a missing roomAlias or participants throws, and the whole list
                        // fails as a parse error. The room:active_calls event handler instead
                        // skips such entries.
                        val activeCalls = data.activeCalls.map { ActiveCall(it.roomAlias!!, it.joinUrl, it.options, it.participants!!) }
                        runOnIoThread { success(activeCalls) }
                        return
                    }
                    // With no data, the error callback gets the whole response's toString() rather
                    // than only its error message.
                    runOnIoThread { error(response.toString()) }
                } catch (exception: Throwable) {
                    val parseError = ClientParseError(reason = exception.message ?: "unknown parse error")
                    runOnIoThread { error(parseError.message) }
                }
            }
        })
    }

    override fun refreshToken(accessToken: String, success: () -> Unit, error: (String) -> Unit) {
        // The manager reports back through two lambdas. On success the auth headers are rewritten
        // before success runs, so later reconnects send the new token.
        channelHandler.updateAccessToken(accessToken, {
            runOnIoThread {
                setAuthHeaders(accessToken)
                success()
            }
        }, {
            runOnIoThread { error(it) }
        })
    }

    override fun removeTopics(users: List<String>) {
        // This emits the user list on users:sub with an empty acknowledgement, so the reply is
        // ignored.
        currentSocket?.emit("users:sub", CallClientUserListRequest(users).asPayload(), Ack { })
    }

    override fun sendMessage(
        callID: String,
        success: (String) -> Unit,
        error: (String) -> Unit,
    ) {
        val timeoutTime: Long = 15000 // time before a request will expire and presumably fail
        // This asks the server to upgrade the room to video; success receives the room alias from
        // the reply.
        currentSocket?.emit("room:upgrade_video", RoomRequest(callID).asPayload(), object : TimeoutAck(timeoutTime) {
            override fun onSuccess(vararg args: Any?) {
                try {
                    if (args.firstOrNull() is AckTimeoutError) {
                        val timeoutError = ClientTimeoutError()
                        runOnIoThread { error(timeoutError.message) }
                        return
                    }
                    val response = args.parse<Response<RoomResponse>>()
                    runOnIoThread function@{
                        val data = response.data ?: return@function error(response.error?.message.orEmpty())
                        val roomAlias = data.roomAlias ?: return@function
                        success(roomAlias)
                    }
                } catch (exception: Throwable) {
                    val parseError = ClientParseError(reason = exception.message ?: "unknown parse error")
                    runOnIoThread { error(parseError.message) }
                }
            }
        })
    }

    override fun handlePacket(handshakePacket: ConnectionError?) {
        // Connection errors reach observers as SDK errors built from the error data.
        handshakePacket?.let { client.onError(it.data.toSdkError()) }
    }
}

// Reads socket arguments as raw JSON (an object, or an array such as room:active_calls' list), as an
// already typed value, or by re-encoding the whole argument array.
private inline fun <reified T> Array<out Any?>.parse(): T = when {
    // For an empty argument array the array itself is cast to T.
    isEmpty() -> this as T
    // JSON objects and arrays are decoded from their text form, which covers Response replies and
    // event bodies.
    firstOrNull() is JSONObject || firstOrNull() is JSONArray -> json.decodeFromString<T>(first().toString())
    // A first argument that is already a T is returned as it is, with no decoding.
    firstOrNull() is T -> firstOrNull() as T
    // An argument array that is itself a T is returned unchanged; otherwise the whole array is
    // encoded to JSON and decoded back as T, and any failure is rethrown.
    this is T -> this as T
    else -> runCatching { json.decodeFromString<T>(json.encodeToString(this)) }.getOrElse { throw it }
}

// Byte payloads are sent as they are, anything else as JSON.
private fun Any.asPayload(): Any = if (this !is ByteArray) toJson() else this
