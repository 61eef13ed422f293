/*
 * Tracks a socket.io connection's state and turns socket and manager events into notifications to
 * the group from getObservers. Subclasses supply the configuration, the socket and that group.
 * Only the handlers attached by registerListeners move state out of CONNECTING or RECONNECTING, so
 * they must be in place before connect.
 */
package socket.connection

import app.auth.HostConfig
import z8.JsonConverter as JsonConfig
import kotlinx.serialization.decodeFromString
import io.socket.client.Socket

abstract class SocketConnection<T: SocketObserver, F : ObserverGroup<T>> : ObserverGroupProvider<T, F> {

    abstract val configuration: HostConfig

    abstract fun createSocket(): Socket?

    private val className = javaClass.name

    private var socket: Socket? = null

    var state: ConnectionState = ConnectionState.DISCONNECTED

    /** The held socket, or a socket from [createSocket] when none is held. */
    val activeSocket: Socket?
        get() = socket ?: createSocket()

    /**
     * isReconnection is read before the state changes, and an already CONNECTED state returns at
     * once. So when both events fire, e.g. RECONNECTING then reconnect gives onReconnected, a
     * following connect finds CONNECTED and notifies nothing.
     */
    fun onConnected() {
        val isReconnection = state == ConnectionState.RECONNECTING
        if (state == ConnectionState.CONNECTED) return
        state = ConnectionState.CONNECTED
        configuration.logger?.debug(4096, className, "Connected with ${(socket ?: createSocket())?.id()}")
        if (isReconnection) getObservers().onReconnected() else getObservers().onConnected()
    }

    /**
     * Unconditional: every call notifies observers, even when the state is already DISCONNECTED.
     */
    fun onDisconnected() {
        state = ConnectionState.DISCONNECTED
        getObservers().onDisconnected()
        configuration.logger?.debug(4096, className, "Disconnection occurred for ${(socket ?: createSocket())?.id()}")
    }

    /**
     * Each call attaches another set of handlers to the socket and its manager.
     */
    fun registerListeners() {
        (socket ?: createSocket())?.apply {
            // The first event argument is parsed as JSON; parsing failures are ignored.
            on("connect") { args ->
                runCatching {
                    // The decoded value is unused, but it shares the runCatching with onConnected,
                    // so a decode that throws skips onConnected.
                    if (args.isNotEmpty()) {
                        if (Any::class.java == String::class.java) "${args[0]}"
                        else JsonConfig.json.decodeFromString<Any>(args[0].toString())
                    }
                    onConnected()
                }
            }

            on("connect_error") { args ->
                runCatching {
                    val data: Any? = if (args.isEmpty()) null
                    else if (Any::class.java == String::class.java) "${args[0]}"
                    else "${args[0]}"
                    configuration.logger?.error(4096, className, "Connect error with $data}")
                }
            }

            on("disconnect") { args ->
                runCatching {
                    val data: String? = if (args.isEmpty()) null
                    else if (String::class.java == String::class.java) "${args[0]}"
                    else JsonConfig.json.decodeFromString<String>(args[0].toString())
                    // Only a server-forced disconnect changes state here. Other reasons are left
                    // to the manager's reconnect events.
                    if (data?.contains("io server disconnect") == true) {
                        onDisconnected()
                    }
                }
            }

            io().on("error") { data ->
                configuration.logger?.error(4096, className, "Error with $data}")
            }
            io().on("reconnect") {
                onConnected()
            }
            io().on("reconnect_attempt") {
                // The guard makes repeated attempts notify observers once per outage. The later
                // reconnect then reports onReconnected.
                if (state != ConnectionState.RECONNECTING) {
                    state = ConnectionState.RECONNECTING
                    getObservers().onReconnecting()
                    configuration.logger?.debug(4096, className, "Reconnection occurring for ${(socket ?: createSocket())?.id()}")
                }
            }
            io().on("reconnect_error") { }
            io().on("reconnect_failed") {
                onDisconnected()
            }
        }
    }

    /**
     * A no-op unless DISCONNECTED, so repeated calls during CONNECTING or RECONNECTING do not
     * start another connection.
     */
    fun connect() {
        if (state != ConnectionState.DISCONNECTED) return
        state = ConnectionState.CONNECTING
        (socket ?: createSocket())?.connect()
        configuration.logger?.debug(4096, message = "Request connection for ${(socket ?: createSocket())?.id()} on ${javaClass.name}")
    }

    /**
     * The state is set directly rather than through onDisconnected, so this call does not notify
     * observers.
     */
    fun disconnect() {
        (socket ?: createSocket())?.disconnect()
        configuration.logger?.debug(4096, message = "Request disconnection for ${(socket ?: createSocket())?.id()} on ${javaClass.name}")
        state = ConnectionState.DISCONNECTED
    }
}
