/*
 * Maintains the socket connection for one call room, with its address and token taken from the
 * given CallHost. Room events arriving on the current socket are decoded by withArgument and
 * passed to the client proxy. Each call on that proxy is handled by an ObserverCollection running
 * on ExecutorProvider.defaultDispatcher, and observers are added to or removed from it through
 * this class. The handlers are bound in init, which runs after client is assigned because client
 * is declared above it.
 */
package call.channel

import app.auth.HostConfig
import z8.json
import app.networking.models.CallHost
import app.networking.models.CallToken
import app.networking.models.CallUser
import app.networking.models.CallbackResponse
import app.networking.models.ConnectionError
import app.networking.models.ResponseError
import app.networking.models.UserStatus
import app.socket.BaseConnection
import app.socket.ConnectionState
import app.socket.TypedSwitchboardConnection
import io.socket.client.Ack
import app.socket.toJson
import app.support.ExecutorProvider
import app.webrtc.session.RoomToken
import java.lang.reflect.Proxy
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import observer.ObserverCollection
import org.json.JSONObject

internal class CallChannel(
    userId: String,
    configuration: HostConfig,
    private val host: CallHost,
) : BaseConnection<ChatEventListener, ChatEventSource>(
    userId,
    configuration
), TypedSwitchboardConnection {

    override val randomizationFactor: Double = 0.5
    override val isSecureConnection: Boolean = true
    override val timeout: Int = 14
    override val reconnectionDelay: Long = 1000
    override val reconnectionDelayMax: Long = 5000L
    override val path: String = host.path
    /**
     * Holds the string "token=" followed by the host's JWT, not a plain host name.
     */
    override val hostname: String = "token=${host.jwt}"
    override val baseUrl: String = host.url

    /**
     * Every ChatEventSource method called on this proxy goes to the ObserverCollection handler, so
     * one call here reaches the registered listeners.
     */
    override val client: ChatEventSource = Proxy.newProxyInstance(
        ChatEventSource::class.java.classLoader,
        arrayOf(ChatEventSource::class.java),
        ObserverCollection<ChatEventListener>(ExecutorProvider.defaultDispatcher)
    ) as ChatEventSource

    init {
        bindSocketEvents()
    }

    override fun bindSocketEvents() {
        super.bindSocketEvents()

        // If there is no socket yet, no room handlers are registered and these events are never
        // received.
        val socket = currentSocket ?: return

        socket.on("tokenReceived") { args ->
            kotlin.runCatching {
                args.withArgument<CallToken> { token, _, _ ->
                    state = ConnectionState.CONNECTED
                    client.onSocketEvent(RoomToken(token.token), token.sessionAlias)
                    socket.emit("room:recording:init")
                }
            }
        }

        socket.on("room:connectedUsers") { args ->
            kotlin.runCatching {
                // Only the map's keys are used, and each one is passed to client.onConnectionError
                // separately.
                args.withArgument<Map<String, CallUser>> { connectedUsers, _, _ ->
                    connectedUsers.keys.forEach { alias ->
                        client.onConnectionError(alias)
                    }
                }
            }
        }

        socket.on("room:userConnection") { args ->
            kotlin.runCatching {
                args.withArgument<CallUser> { callUser, _, _ ->
                    client.onConnectionError(callUser.userInfo.userId)
                }
            }
        }

        socket.on("room:userDisconnection") { args ->
            kotlin.runCatching {
                args.withArgument<UserStatus> { userStatus, _, _ ->
                    client.onClose(userStatus.userAlias)
                }
            }
        }

        socket.on("error:socket:multiple") { args ->
            kotlin.runCatching {
                args.withArgument<Any?> { _, _, _ ->
                    client.onError(
                        MessageException("This user is already in a call!")
                    )
                }
            }
        }

        socket.on("room:admin:kick") { args ->
            kotlin.runCatching {
                // This is the only handler here that answers the sender's Ack: onSuccess(null)
                // sends CallbackResponse(null) as JSON.
                args.withArgument<UserStatus> { dismissUser, onSuccess, _ ->
                    client.onMessageReceived(dismissUser.userAlias)
                    onSuccess(null)
                }
            }
        }

        socket.on("room:recording:start") { args ->
            kotlin.runCatching {
                // Recording start reports true and recording stop reports false through
                // onStateUpdated.
                args.withArgument<Any?> { _, _, _ ->
                    client.onStateUpdated(true)
                }
            }
        }

        socket.on("room:recording:stop") { args ->
            kotlin.runCatching {
                args.withArgument<Any?> { _, _, _ ->
                    client.onStateUpdated(false)
                }
            }
        }
    }

    // Decodes the socket arguments into [T] and hands it to [block] together with
    // callbacks that answer the last Ack found among the arguments, if any.
    private inline fun <reified T> Array<out Any?>.withArgument(
        block: (argument: T, onSuccess: (Any?) -> Unit, onError: (code: String, message: String) -> Unit) -> Unit
    ) {
        // The cases are tried in order. For example, [JSONObject, Ack] decodes the object's text.
        // With T = Any?, the first element matches, and an empty array is itself used as the
        // argument.
        val argument: T = when {
            isEmpty() -> this as T
            firstOrNull() is JSONObject -> json.decodeFromString<T>(first().toString())
            firstOrNull() is T -> firstOrNull() as T
            this is T -> this as T
            else -> kotlin.runCatching { json.decodeFromString<T>(json.encodeToString(this)) }.getOrThrow()
        }
        val onSuccess: (Any?) -> Unit = { response ->
            val ack = lastOrNull { it is Ack } as? Ack
            ack?.call(CallbackResponse(response).toJson())
        }
        val onError: (String, String) -> Unit = { code, message ->
            val ack = lastOrNull { it is Ack } as? Ack
            ack?.call(CallbackResponse(error = ResponseError(code, message)).toJson())
        }
        block(argument, onSuccess, onError)
    }

    override fun addObserver(observer: ChatEventListener) {
        client.add(observer)
    }

    override fun removeObserver(observer: ChatEventListener) {
        client.remove(observer)
    }

    /**
     * Connection errors passed here cause no action in this class.
     */
    override fun handlePacket(it: ConnectionError?) = Unit

}
