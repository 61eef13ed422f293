/*
 * Wraps a Socket.IO client socket and mirrors its lifecycle in a ConnectionState, reporting
 * changes to a ChannelListener obtained through get(). Subclasses supply the url, path, namespace
 * and retry count, and the socket is built from them on first use of getSocket().
 * bindSocketEvents() registers four Emitter listeners that call back into connect(), reconnect()
 * and disconnect(). requestConnect() and requestDisconnect() drive the socket from the caller's
 * side. One headers map is shared: it goes to the socket as auth and later gains the socket id.
 */
package app.mapping

import app.config.Configuration
import logging.log
import z8.AsyncExecutor
import z8.JsonConverter
import com.calmevo.collaboration_suite_utils.IntegrationInfo
import licode.ChannelListener
import org.json.JSONException
import org.json.JSONObject
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter
import java.util.LinkedList
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

internal abstract class SocketConnection<T: ChannelListener> : Provider<T> {

    /**
     * Taken from the runtime class, so each subclass logs under its own name.
     */
    private val logTag = this::class.java.name

    /**
     * Sent both as the HTTP User-Agent extra header and inside the auth headers map.
     */
    private val userAgent = "$IntegrationInfo WebRTC/5481"

    /**
     * Built at construction, so IntegrationInfo.libInfo must already be set or the assertions
     * throw.
     */
    private val headers: MutableMap<String, String> = mutableMapOf(
        "User-Agent" to userAgent,
        "client" to "android",
        "sdk-name" to IntegrationInfo.libInfo!!.name,
        "sdk-version" to IntegrationInfo.libInfo!!.version,
    )

    abstract val namespace: String

    abstract val url: String

    abstract val path: String

    abstract val reconnectionAttempts: Int

    /**
     * Built once, on first access; Kotlin's default lazy is synchronized, so concurrent first
     * calls still create a single socket.
     */
    private val socketLazy = lazy { setupSocket() }

    private var socket: Socket? = null
    /**
     * The first call reads the abstract url, path, namespace and reconnectionAttempts, so it must
     * come after the subclass has initialised them; later calls return the same socket.
     */
    fun getSocket() = socket ?: socketLazy.value

    var state: ConnectionState = ConnectionState.DISCONNECTED
        private set

    private val listener: T
        get() = get()

    fun connect() {
        // Ignores a repeated connect event, so onConnected fires once per connection; it is
        // accepted whether the state was CONNECTING or RECONNECTING.
        if (state == ConnectionState.CONNECTED) return
        state = ConnectionState.CONNECTED
        Configuration.logger?.log(8, logTag, "Connected with ${getSocket().id()}")
        listener.onConnected()
    }

    fun reconnect() {
        // When several reconnect_attempt events arrive in a row, only the first one notifies
        // onReconnecting.
        if (state == ConnectionState.RECONNECTING) return
        state = ConnectionState.RECONNECTING
        listener.onReconnecting()
        Configuration.logger?.log(8, logTag, "Reconnection occurring for ${getSocket().id()}")
    }

    fun disconnect() {
        // Unlike connect() and reconnect(), this notifies the listener even when the state is
        // already DISCONNECTED.
        state = ConnectionState.DISCONNECTED
        listener.onDisconnected()
        Configuration.logger?.log(8, logTag, "Disconnection occurred for ${getSocket().id()}")
    }

    @Throws(JSONException::class)
    open fun requestConnect() {
        // Acts only from DISCONNECTED, so a second request while CONNECTING, CONNECTED or
        // RECONNECTING does nothing.
        if (state != ConnectionState.DISCONNECTED) return
        state = ConnectionState.CONNECTING
        getSocket().connect()
        Configuration.logger?.log(8, message = "Request connection for ${getSocket().id()} on ${this::class.java.name}")
    }

    fun requestDisconnect() {
        getSocket().disconnect()
        Configuration.logger?.log(8, message = "Request disconnection for ${getSocket().id()} on ${this::class.java.name}")
        // Resets the state without calling listener.onDisconnected(); that callback comes only
        // from disconnect().
        state = ConnectionState.DISCONNECTED
    }

    protected fun getHeaders(): MutableMap<String, String> = headers

    private fun setupSocket(): Socket {
        val options = IO.Options()
        options.transports = arrayOf("websocket", "polling")
        options.extraHeaders = mapOf("User-Agent" to listOf(userAgent))
        // Passes the same map instance that the options then hold, so entries added later through
        // getHeaders() appear in it.
        options.auth = getHeaders()

        options.reconnection = true
        options.reconnectionAttempts = reconnectionAttempts
        options.query = path
        options.path = namespace
        // forceNew makes IO.socket create a fresh manager rather than reuse one cached for the
        // same url.
        options.forceNew = true
        options.reconnectionDelay = 2000L

        // Configuration.settings serves as both the HTTP call factory and the WebSocket factory.
        options.callFactory = Configuration.settings
        options.webSocketFactory = Configuration.settings

        return IO.socket(url, options)
    }

    /**
     * Reconnect events are bound on io(), while connect and disconnect are bound on the socket
     * itself.
     */
    open fun bindSocketEvents() {
        // Must run before requestConnect() so that the first connect event reaches
        // ConnectListener. Each listener gets a null callback, so parse failures are dropped
        // silently.
        val socketClient = getSocket()
        socketClient.io().on("reconnect_failed", ReconnectFailedListener(null, this))
        socketClient.on("connect", ConnectListener(null, this, socketClient))
        socketClient.io().on("reconnect_attempt", ReconnectAttemptListener(null, this))
        socketClient.on("disconnect", DisconnectListener(null, this))
    }

    companion object {
        fun postOnSocketThread(block: () -> Unit) {
            AsyncExecutor.runOnCoreThread { block() }
        }
    }

    internal class ReconnectFailedListener(
        private val callback: ((String) -> Unit)? = null,
        private val owner: SocketConnection<*>,
    ) : Emitter.Listener {
        override fun call(vararg os: Any?) {
            kotlin.runCatching {
                // The decoded value is discarded and decoding only checks the payload; if it
                // throws, disconnect() is skipped and the failure goes to the callback.
                if (os.isNotEmpty() && os[0] is JSONObject) JsonConverter.json.decodeFromString<Any?>(os[0].toString())
                else if (os.isNotEmpty()) os[0]
                owner.disconnect()
            }.onFailure { callback?.invoke(it.message ?: "failed to parse response") }
        }
    }

    internal class ConnectListener(
        private val callback: ((String) -> Unit)? = null,
        private val owner: SocketConnection<*>,
        private val socketClient: Socket,
    ) : Emitter.Listener {
        override fun call(vararg os: Any?) {
            kotlin.runCatching {
                if (os.isNotEmpty() && os[0] is JSONObject) JsonConverter.json.decodeFromString<Any?>(os[0].toString())
                else if (os.isNotEmpty()) os[0]

                // drops packets queued while the socket was offline
                val field = socketClient::class.java.getDeclaredField("sendBuffer")
                // sendBuffer is private in Socket, so it is read by reflection; if lookup or cast
                // throws, connect() is skipped and the error reaches the callback.
                field.isAccessible = true
                val socketBuffer = field.get(socketClient) as LinkedList<Any>
                socketBuffer.clear()

                // The socket-id header is written only after connect() returns, and only when id()
                // is non-null.
                owner.connect()
                // The socket's id() becomes the socket-id header once connected.
                owner.getSocket()?.id()?.let { owner.getHeaders()["socket-id"] = it }
            }.onFailure { callback?.invoke(it.message ?: "failed to parse response") }
        }
    }

    internal class ReconnectAttemptListener(
        private val callback: ((String) -> Unit)? = null,
        private val owner: SocketConnection<*>,
    ) : Emitter.Listener {
        override fun call(vararg os: Any?) {
            kotlin.runCatching {
                if (os.isNotEmpty() && os[0] is JSONObject) JsonConverter.json.decodeFromString<Any?>(os[0].toString())
                else if (os.isNotEmpty()) os[0]

                owner.reconnect()
            }.onFailure { callback?.invoke(it.message ?: "failed to parse response") }
        }
    }

    internal class DisconnectListener(
        private val callback: ((String) -> Unit)? = null,
        private val owner: SocketConnection<*>,
    ) : Emitter.Listener {

        override fun call(vararg os: Any?) {
            kotlin.runCatching {
                // Turns the arguments into a list of reason strings. A JSONObject is decoded as a
                // string list. Any other non-null, non-ArrayList first argument makes all
                // arguments strings and round-trips them through JSON, so ("io server disconnect")
                // yields ["io server disconnect"]. A failed decode yields null.
                val data: ArrayList<String>? =
                    (if (os.isNotEmpty()) {
                        if (os[0] is JSONObject) JsonConverter.json.decodeFromString<ArrayList<String>?>(os[0].toString())
                        else if (os[0] != null && os[0] !is ArrayList<*>) kotlin.runCatching {
                            JsonConverter.json.decodeFromString<ArrayList<String>?>(JsonConverter.json.encodeToString(os.map { it.toString() }))
                        }.getOrNull()
                        else os[0] as ArrayList<String>?
                    } else os as ArrayList<String>?)

                // Only a server-initiated disconnect changes state; any other reason leaves the
                // state to the reconnect events.
                if (data?.contains("io server disconnect") == true) {
                    owner.disconnect()
                }
            }.onFailure { callback?.invoke(it.message ?: "failed to parse response") }
        }
    }
}
