// Part of the stand-in backend (see StandInBackend): routes the library's host to the local servers.
// It is set on the OkHttpClient the library is configured with (HostConfig.tracker, the SDK
// configuration's httpStack), which socket.io uses for both polling and websocket.
package backend

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Rewrites requests for [host] to the server whose socket path starts the request's path
 * ([routes]: path -> base URL, read for each request, as the servers get their ports when they
 * start); requests for other hosts or paths go out unchanged.
 */
class HostRoute(private val host: String, private val routes: () -> Map<String, String>) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val url = request.url
        val target = routes().entries
            .filter { url.host == host && url.encodedPath.startsWith(it.key) }
            .maxByOrNull { it.key.length }
            ?.value?.toHttpUrl()
            ?: return chain.proceed(request)
        val routed = url.newBuilder().scheme(target.scheme).host(target.host).port(target.port).build()
        return chain.proceed(request.newBuilder().url(routed).build())
    }
}
