// Stand-in for the video-call service the library talks to, which cannot be had here. It runs the
// socket.io servers on 127.0.0.1, one per socket path (socket.io serves one path per server): the
// switchboard at /sdk/socket, the per-call socket at /call/socket and the room signalling at /room now; the chat socket (/chat)
// joins the same way, with its own server added to `routes`. The file transfer's HTTP paths go to
// the file stand-in (files/FileTransferBackend) on a server of its own.
package backend

import backend.files.FileTransferBackend
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

/**
 * The stand-in backend: one [Accounts] store shared by the servers, and the address of each
 * server by socket path, which [HostRoute] uses to send the library's host to them.
 */
class StandInBackend(val accounts: Accounts = Accounts()) {

    val switchboard = SwitchboardServer(accounts, callPath = CallSocketServer.PATH)

    val calls = CallSocketServer(switchboard::callMember)

    /** The calls' rooms: a call's participants join its room with one token, issued here. */
    val rooms = RoomSignallingServer().also { rooms -> calls.roomTokenIssuer = { rooms.createToken(it, it) } }

    val chat = ChatSocketServer().also { switchboard.chatTokens = it::issueToken }

    /** The file transfer (upload policy, store, download, rating) for the users' access tokens, on a server of its own. */
    val files = FileTransferBackend { accounts.token(it) != null }

    private val filesServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        .also { files.mount(it, "http://127.0.0.1:${it.address.port}") }

    /** Socket path (or file-transfer path) -> base URL of the server that serves it. */
    val routes: Map<String, String>
        get() = mapOf(
            SwitchboardServer.PATH to "http://127.0.0.1:${switchboard.port}",
            CallSocketServer.PATH to "http://127.0.0.1:${calls.port}",
            RoomSignallingServer.PATH to "http://127.0.0.1:${rooms.port}",
            ChatSocketServer.PATH to "http://127.0.0.1:${chat.port}",
        ) + listOf(FileTransferBackend.POLICY_PATH, FileTransferBackend.STORE_PATH, FileTransferBackend.FILES_PATH, FileTransferBackend.RATE_PATH)
            .associateWith { "http://127.0.0.1:${filesServer.address.port}" }

    /** Starts every server; [publicUrl] is the base URL the library uses for this backend. */
    fun start(publicUrl: String? = null): StandInBackend {
        publicUrl?.let { switchboard.publicUrl = it }
        switchboard.start()
        calls.start()
        rooms.start()
        chat.start()
        filesServer.start()
        return this
    }

    fun stop() {
        switchboard.stop()
        calls.stop()
        rooms.stop()
        chat.stop()
        filesServer.stop(0)
    }

    /** An OkHttp interceptor that sends requests for [host] (the library's host) to these servers. */
    fun route(host: String): HostRoute = HostRoute(host) { routes }

    companion object {
        /**
         * Starts the backend: `StandInBackend <appId> <user>...` registers the app and the users,
         * prints `token <user> <access token>` for each and `route <path> <url>` for each server,
         * then serves until killed.
         */
        @JvmStatic
        fun main(args: Array<String>) {
            val appId = args.firstOrNull() ?: "stand-in-app"
            val backend = StandInBackend()
            backend.accounts.addApp(appId)
            args.drop(1).forEach { user ->
                backend.accounts.addUser(appId, user, displayName = user)
                println("token $user ${backend.accounts.issueToken(user)}")
            }
            backend.start()
            backend.routes.forEach { (path, url) -> println("route $path $url") }
            Runtime.getRuntime().addShutdownHook(Thread { backend.stop() })
            Thread.currentThread().join()
        }
    }
}
