/*
 * Manages one user's Socket.IO connection and the ConnectionState that follows it. Subclasses
 * supply the server settings, and the socket is built from them lazily when first used. connect()
 * moves DISCONNECTED to CONNECTING and opens the socket, and the listeners added by
 * bindSocketEvents() then move the state to CONNECTED, RECONNECTING or DISCONNECTED and tell
 * client. Outgoing events go through publish with a TimeoutAck. Incoming subscribed events are
 * passed to client.request, and its answer is sent back through the sender's Ack. The headers map
 * filled in init is passed as the socket's auth option, and socket-id is written into it after
 * connecting.
 */
package app.socket

import app.ack.AckTimeoutError
import app.ack.TimeoutAck
import app.auth.HostConfig
import call2.CustomEvent
import app.networking.models.CallbackResponse
import app.networking.models.ClientParseError
import app.networking.models.ClientTimeoutError
import app.networking.models.ConnectionError
import app.networking.models.ResponseError
import z8.JsonConverter
import com.calmevo.collaboration_suite_utils.IntegrationInfo
import handlerutil.runOnMainHandler
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Manager
import io.socket.client.Socket
import io.socket.engineio.client.transports.Polling
import io.socket.engineio.client.transports.WebSocket
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import org.json.JSONObject

/**
 * Base connection class that manages real-time bidirectional communication through
 * Socket.IO between the client and the server.
 *
 * @param F the [ObservableSwitchboard] of [T].
 * @property userId id of the user.
 * @property configuration host configuration properties.
 */
internal abstract class BaseConnection<T : SwitchboardObserver, F : ObservableSwitchboard<T>>(
    val userId: String,
    val configuration: HostConfig
) : SwitchboardConnection<T, F> {

    /**
     * Not assigned in this class; while it is null, currentSocket falls back to lazySocket.
     */
    private var socket: Socket? = null

    /**
     * @property baseUrl server URL the socket is created for.
     */
    abstract val baseUrl: String

    /**
     * @property hostname value used as the query option of the socket.
     */
    abstract val hostname: String

    /**
     * @property path value used as the path option of the socket.
     */
    abstract val path: String

    /**
     * @property reconnectionDelay delay between reconnection attempts.
     */
    abstract val reconnectionDelay: Long

    /**
     * @property reconnectionDelayMax max delay between reconnection attempts.
     */
    abstract val reconnectionDelayMax: Long

    /**
     * @property timeout value used as the reconnection attempts option of the socket.
     */
    abstract val timeout: Int

    /**
     * @property isSecureConnection value used as the reconnection option of the socket.
     */
    abstract val isSecureConnection: Boolean

    /**
     * @property randomizationFactor used to randomize the delay between reconnection attempts.
     */
    abstract val randomizationFactor: Double

    /**
     * Map of connection headers.
     */
    protected val headers: MutableMap<String, String>

    /**
     * connect() only leaves DISCONNECTED, onSocketConnected() only accepts CONNECTING or
     * RECONNECTING, and onReconnecting() and onDisconnect() return early when the state is already
     * theirs.
     */
    override var state: ConnectionState = ConnectionState.DISCONNECTED

    /**
     * Logger taken from the host configuration.
     */
    private val logger = configuration.logger

    /**
     * Reads only the constructor parameters, never the abstract properties, which a subclass has
     * not yet initialized while this base constructor runs.
     */
    init {
        // Identification data sent as auth data on socket connection
        headers = mutableMapOf<String, String>(
            "User-Agent" to IntegrationInfo.toString()
        ).apply {
            // User-Agent is also sent as an extra HTTP header when the socket is built.
            put("client", "android")
            // The !! throws during construction if IntegrationInfo.libInfo is null.
            put("sdk-name", IntegrationInfo.libInfo!!.name)
            put("sdk-version", IntegrationInfo.libInfo!!.version)
            put("user-id", userId)
            put("app-id", configuration.appId)
        }
    }

    /**
     * Tag used for the logger, the name of the runtime class.
     */
    private val className = javaClass.name

    /**
     * Handle the incoming packet from server.
     *
     * @param handshakePacket contains the information received from the server on a connection error.
     */
    abstract fun handlePacket(handshakePacket: ConnectionError?)

    /**
     * Socket used for the Socket.IO communication.
     */
    val currentSocket: Socket?
        get() = socket ?: lazySocket

    /**
     * Lazily initialized socket.
     */
    private val lazySocket: Socket by lazy {
        // Built lazily so the abstract overrides are read only after the subclass has finished
        // construction; the first read of currentSocket triggers it.
        val options = IO.Options().apply {
            // WebSocket is listed before Polling in the transport order.
            transports = arrayOf(WebSocket.NAME, Polling.NAME)
            // This is the headers map itself, which gets socket-id after each connect with a known
            // id.
            auth = headers
            extraHeaders = mapOf(
                "User-Agent" to listOf(IntegrationInfo.toString())
            )
            reconnection = this@BaseConnection.isSecureConnection
            reconnectionAttempts = this@BaseConnection.timeout
            path = this@BaseConnection.path
            query = this@BaseConnection.hostname
            reconnectionDelay = this@BaseConnection.reconnectionDelay
            reconnectionDelayMax = this@BaseConnection.reconnectionDelayMax
            randomizationFactor = this@BaseConnection.randomizationFactor
            // tracker serves both as the HTTP call factory for polling and as the WebSocket
            // factory.
            callFactory = configuration.tracker
            webSocketFactory = configuration.tracker
        }

        // Creates the socket without connecting; the connection starts only in connect().
        IO.socket(baseUrl, options)
    }

    /**
     * Called when the socket is connected.
     */
    open fun onSocketConnected() {
        // A connect event that arrives after disconnect() has set DISCONNECTED is ignored here.
        if (state != ConnectionState.CONNECTING && state != ConnectionState.RECONNECTING) return

        state = ConnectionState.CONNECTED

        logger?.debug(256, className, "Connected with ${currentSocket?.id()}")
    }

    /**
     * Load the socket events and register their callback.
     */
    open fun bindSocketEvents() {
        // Accessing currentSocket creates the socket if needed; each call adds one more listener
        // for every event below, so it belongs once per socket.
        currentSocket?.apply {
            // runCatching swallows any exception in the handler, so a payload that cannot be read
            // causes no handling and no disconnect.
            on(Socket.EVENT_CONNECT_ERROR) { args ->
                runCatching {
                    // The parse path is chosen by the first argument: a JSONObject is decoded from
                    // its JSON text, a ConnectionError is cast, and anything else is re-encoded as
                    // a JSON array and decoded, giving null on failure.
                    val error: ConnectionError? = when {
                        args.isEmpty() -> args as ConnectionError?
                        args.firstOrNull() is JSONObject -> JsonConverter.json
                            .decodeFromString<ConnectionError>(args.first().toString())

                        // The nullable check also matches a null first element, which yields null
                        // and so no handling.
                        args.firstOrNull() is ConnectionError? -> args.firstOrNull() as ConnectionError?

                        else -> runCatching {
                            JsonConverter.json.decodeFromString<ConnectionError>(
                                JsonConverter.json.encodeToString<Array<Any>>(args)
                            )
                        }.getOrNull()
                    }
                    // Only a decoded error reaches handlePacket and then disconnect(); with null,
                    // the state is left unchanged.
                    if (error != null) {
                        handlePacket(error)
                        this@BaseConnection.disconnect()
                    }
                }
            }

            on(Socket.EVENT_CONNECT) { args ->
                runCatching {
                    if (args.isNotEmpty()) {
                        if (args.firstOrNull() is JSONObject) {
                            // The decoded value is not kept; an exception here skips
                            // onSocketConnected and the socket-id update.
                            JsonConverter.json.decodeFromString<Any>(args.first().toString())
                        }
                    }
                    onSocketConnected()
                    // When the id is null, the elvis return ends the block and headers keep any
                    // earlier socket-id; this runs after onSocketConnected, so the state is
                    // already CONNECTED.
                    headers["socket-id"] = currentSocket?.id() ?: return@runCatching
                }
            }

            // Reconnect events are emitted by the Manager from io(), not by the Socket; every
            // attempt calls onReconnecting, which acts only on the first of a run.
            io().on(Manager.EVENT_RECONNECT_ATTEMPT) { args ->
                runCatching {
                    if (args.isNotEmpty()) {
                        if (args.firstOrNull() is JSONObject) {
                            JsonConverter.json.decodeFromString<Any>(args.first().toString())
                        }
                    }
                    onReconnecting()
                }
            }

            io().on(Manager.EVENT_RECONNECT_FAILED) { args ->
                runCatching {
                    if (args.isNotEmpty()) {
                        if (args.firstOrNull() is JSONObject) {
                            JsonConverter.json.decodeFromString<Any>(args.first().toString())
                        }
                    }
                    // Once reconnection attempts are exhausted, this reason is not "io client
                    // disconnect", so onDisconnect notifies client unless the state is already
                    // DISCONNECTED.
                    onDisconnect("user disconnect")
                }
            }

            on(Socket.EVENT_DISCONNECT) { args ->
                runCatching {
                    // The dispatch matches the connect-error handler, and a plain String reason is
                    // wrapped into a one-element list.
                    val reasons: ArrayList<String?>? = when {
                        args.isEmpty() -> args as ArrayList<String?>?
                        args.firstOrNull() is JSONObject -> JsonConverter.json
                            .decodeFromString<ArrayList<String?>>(args.first().toString())

                        args.firstOrNull() is ArrayList<*>? -> args.firstOrNull() as ArrayList<String?>?

                        args.firstOrNull() is String -> arrayListOf<String?>(args.first() as String)

                        else -> runCatching {
                            JsonConverter.json.decodeFromString<ArrayList<String?>>(
                                JsonConverter.json.encodeToString<Array<Any>>(args)
                            )
                        }.getOrNull()
                    }
                    // Only the exact reason "io server disconnect" is passed on as such; for
                    // example, a "transport close" reason or a null result becomes "io client
                    // disconnect", so the state changes and client is not told.
                    if (reasons?.contains("io server disconnect") == true) {
                        onDisconnect("io server disconnect")
                    } else {
                        onDisconnect("io client disconnect")
                    }
                }
            }
        }
    }

    /**
     * Called when the socket is reconnecting.
     */
    open fun onReconnecting() {
        // Repeated attempts notify client once; the state leaves RECONNECTING through
        // onSocketConnected or onDisconnect.
        if (state == ConnectionState.RECONNECTING) return

        state = ConnectionState.RECONNECTING

        client.onReconnecting(this)

        logger?.debug(256, className, "Reconnection occurring for ${currentSocket?.id()}")
    }

    override fun connect() {
        // A second call while CONNECTING or CONNECTED does nothing.
        if (state != ConnectionState.DISCONNECTED) return

        state = ConnectionState.CONNECTING

        // The state is set first so that the guard in onSocketConnected passes when EVENT_CONNECT
        // fires.
        currentSocket?.connect()

        logger?.debug(256, message = "Request connection for ${currentSocket?.id()} on ${javaClass.name}")
    }

    /**
     * There is no state guard, so client.onDisconnected is called on every call, even when already
     * DISCONNECTED.
     */
    override fun disconnect() {
        // The state is set before the socket disconnects, so the EVENT_DISCONNECT that follows
        // hits onDisconnect's early return and is not reported a second time.
        state = ConnectionState.DISCONNECTED

        currentSocket?.disconnect()

        logger?.debug(256, message = "Request disconnection for ${currentSocket?.id()} on ${javaClass.name}")

        client.onDisconnected(this)
    }

    override fun publish(
        customEvent: CustomEvent,
        onSuccess: (data: Any?) -> Unit,
        onFailure: (code: String, message: String) -> Unit
    ) {
        // A ByteArray payload is sent as it is, and any other payload is first turned into JSON
        // with toJson.
        currentSocket?.emit(
            customEvent.eventName,
            customEvent.data.let { if (it !is ByteArray) it.toJson() else it },
            object : TimeoutAck(15000) {
                // Receives both real replies and the timeout signal; the two are told apart by an
                // AckTimeoutError first argument.
                override fun onSuccess(vararg args: Any?) {

                    try {
                        when {
                            // the acknowledgement timed out
                            args.firstOrNull() is AckTimeoutError -> {
                                val error = ClientTimeoutError()
                                logger?.warn(256, message = "Error sending custom event ${customEvent.eventName} -> ${customEvent.data}")
                                onFailure(error.code, error.message)
                            }
                            else -> {
                                val data = when {
                                    // An empty reply passes the empty array itself, a JSONObject
                                    // is decoded, and any other reply passes only its first
                                    // argument.
                                    args.isEmpty() -> args
                                    args.firstOrNull() is JSONObject -> JsonConverter.json
                                        .decodeFromString<Any>(args.first().toString())
                                    else -> args.firstOrNull()
                                }
                                onSuccess(data)
                            }
                        }
                    } catch (e: Throwable) {
                        // Catches decoding failures and also any throw from the caller's
                        // onSuccess, and reports both as a ClientParseError through onFailure.
                        val error = ClientParseError(reason = e.message ?: "unknown parse error")
                        logger?.warn(256, message = "Error sending custom event ${customEvent.eventName} -> ${customEvent.data}")
                        onFailure(error.code, error.message)
                    }
                }
            }
        )
    }

    override fun subscribe(eventNames: List<String>) {
        eventNames.forEach { eventName ->
            // One listener an event name, however often it is subscribed: the client hands each event to one observer.
            currentSocket?.off(eventName)?.on(eventName) { args ->
                runCatching {
                    val data = when {
                        // The payload is normalized the same way as publish replies.
                        args.isEmpty() -> args
                        args.firstOrNull() is JSONObject -> JsonConverter.json
                            .decodeFromString<Any>(args.first().toString())
                        else -> args.firstOrNull()
                    }
                    // Both callbacks answer through the last Ack among the arguments, wrapped in a
                    // CallbackResponse; when the sender sent no Ack, the answer is dropped.
                    client.request(
                        CustomEvent(eventName, data),
                        { response: Any? ->
                            val ack = args.lastOrNull { it is Ack } as? Ack
                            ack?.call(CallbackResponse(response).toJson())
                        },
                        { code: String, message: String ->
                            val ack = args.lastOrNull { it is Ack } as? Ack
                            ack?.call(CallbackResponse(error = ResponseError(code, message)).toJson())
                        }
                    )
                }
            }
        }
    }

    /**
     * off removes every listener for each name, including any that subscribe did not add.
     */
    override fun unsubscribe(eventNames: List<String>) {
        eventNames.forEach {
            currentSocket?.off(it)
        }
    }

    /**
     * Runs the block through [runOnMainHandler].
     *
     * @param block the block to run.
     */
    fun runOnIoThread(block: () -> Unit) {
        runOnMainHandler { block() }
    }

    /**
     * Called when the socket is disconnected.
     *
     * @param reason the reason of the disconnection.
     */
    open fun onDisconnect(reason: String) {
        // Makes repeated disconnect events harmless, including the one that follows disconnect().
        if (state == ConnectionState.DISCONNECTED) return

        state = ConnectionState.DISCONNECTED

        // A client-side reason only changes the state: client is not notified and nothing is
        // logged.
        if (reason == "io client disconnect") return

        client.onDisconnected(this)

        logger?.debug(256, className, "Disconnection occurred for ${currentSocket?.id()} with reason = $reason")
    }

    companion object
}
