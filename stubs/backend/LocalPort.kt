// Part of the stand-in backend (see StandInBackend): every stand-in and test socket.io server binds
// through here, to a port of 127.0.0.1 that the system gives it at bind time, so no other socket can
// take the port between choosing it and binding it.
package backend

import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOServer
import io.netty.channel.ChannelFuture
import java.net.InetSocketAddress

/** A server configuration for [path] on 127.0.0.1, its port left to the system when it binds. */
fun localConfiguration(path: String = "/socket.io") = Configuration().apply {
    hostname = "127.0.0.1"
    port = 0
    context = path
}

/** Starts this server (configured by [localConfiguration]) and returns the port it was given. */
fun SocketIOServer.startOnLocalPort(): Int {
    val bound = startAsync().syncUninterruptibly() as ChannelFuture
    return (bound.channel().localAddress() as InetSocketAddress).port
}
