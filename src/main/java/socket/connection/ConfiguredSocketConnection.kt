/*
 * Builds one socket.io client for the host configuration, with websocket-then-polling transports,
 * unlimited reconnection attempts and identifying headers. At construction it hands the client to
 * the base connection's event wiring. Observers are kept in a single group without duplicates.
 */
package socket.connection

import app.auth.HostConfig
import com.calmevo.collaboration_suite_utils.IntegrationInfo
import io.socket.client.IO
import io.socket.client.Socket

class ConfiguredSocketConnection(
    override val configuration: HostConfig
) : SocketConnection<SocketObserver, SimpleObserverGroup>() {

    private var observers: SimpleObserverGroup = object : SimpleObserverGroup() {}

    /**
     * Created once, on the first createSocket call. The tracker serves as both the HTTP call
     * factory and the WebSocket factory.
     */
    private val socketLazy: Lazy<Socket> = lazy {
        val integrationInfo = IntegrationInfo
        val tracker = configuration.tracker
        val options = IO.Options().apply {
            transports = arrayOf("websocket", "polling")
            reconnection = true
            reconnectionAttempts = Integer.MAX_VALUE
            reconnectionDelay = 2000L
            path = "/chat"
            extraHeaders = mapOf(
                "User-Agent" to listOf(integrationInfo.toString()),
                "api-version" to listOf("1.0.0"),
                "sdk-name" to listOf(integrationInfo.libInfo?.name),
                "sdk-version" to listOf(integrationInfo.libInfo?.version),
                "client" to listOf("Android"),
                "subscription-type" to listOf("manual")
            )
            callFactory = tracker
            webSocketFactory = tracker
        }
        IO.socket(url, options)
    }

    val url = configuration.baseUrl

    override fun createSocket(): Socket? {
        return socketLazy.value
    }

    override fun getObservers(): SimpleObserverGroup {
        return observers
    }

    /**
     * Runs after url and observers are set, because initializers run in text order.
     * registerListeners reaches socketLazy, which reads url, so moving this block above url would
     * build the socket without it.
     */
    init {
        registerListeners()
    }

    /**
     * The membership check keeps an observer from being notified twice per event.
     */
    fun addObserver(observer: SocketObserver) {
        if (observer !in observers.items) {
            observers.addItem(observer)
        }
    }

    fun removeObserver(observer: SocketObserver) {
        observers.removeItem(observer)
    }
}
