/*
 * Runs a GET request against a fixed URL. It either decodes the text body as JSON into a requested
 * type or streams the body into an output stream. Headers collect in the inherited request
 * builder, so they must be added before execute or downloadTo. Both methods put the wall-clock
 * start time into the returned Result.
 */
package fileshare.okhttp

import app.fileshare2.CancelCallHandler
import app.fileshare2.ResponseWriter
import app.fileshare2.awaitBody
import app.networking.transfer.DownloadRequest
import app.networking.transfer.Result
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import java.io.OutputStream
import java.util.Date
import kotlin.reflect.KClass

/**
 * An [ApiClient] implementation for executing HTTP GET requests.
 *
 * @property serverUrl The URL of the server for the request.
 * @property httpClient The OkHttp client to execute the request.
 */
internal class OkHttpGetRequest(
    httpClient: OkHttpClient,
    serverUrl: String
) : ApiClient<OkHttpGetRequest>(httpClient, serverUrl), DownloadRequest {

  private val urlBuilder: HttpUrl.Builder = serverUrl.toHttpUrl().newBuilder()

  private var progressCallback: ((bytesRead: Long, contentLength: Long) -> Unit)? = null

  /**
   * @see DownloadRequest.addHeader
   */
  override fun addHeader(name: String, value: String) = apply {
    requestBuilder.header(name, value)
  }

  /**
   * @see DownloadRequest.setProgressListener
   */
  override fun setProgressListener(callback: (bytesRead: Long, contentLength: Long) -> Unit) = apply {
    progressCallback = callback
  }

  /**
   * @see DownloadRequest.execute
   */
  @OptIn(InternalSerializationApi::class)
  override suspend fun <R : Any> execute(type: KClass<R>): Result<R> {
    val elapsedRealtime = Date().time
    val request = requestBuilder.url(urlBuilder.build()).build()
    val call = httpClient.newCall(request)
    val body = call.awaitBody<String>()
    // Decoding uses the shared lazy Json, which ignores unknown keys, so extra server fields do
    // not make decoding fail.
    val result = json.value.decodeFromString(type.serializer(), body)
    return Result(elapsedRealtime, result)
  }

  /**
   * @see DownloadRequest.downloadTo
   */
  override suspend fun downloadTo(stream: OutputStream): Result<Boolean> {
    val elapsedRealtime = Date().time
    var lastUpdate = elapsedRealtime
    val request = requestBuilder.url(urlBuilder.build()).build()
    val call = httpClient.newCall(request)
    // progress updates are throttled to one every 500 ms
    val callback: (Long, Long) -> Unit = { bytesRead, contentLength ->
      val time = Date().time
      if (time - lastUpdate > 500) {
        progressCallback?.invoke(bytesRead, contentLength)
        lastUpdate = time
      }
    }
    val bytesRead = suspendCancellableCoroutine<Long> {
      // The coroutine resumes with the Long passed back to it, and cancelling the coroutine runs
      // CancelCallHandler on this call.
      call.enqueue(ResponseWriter(it, stream, 8192L, callback))
      it.invokeOnCancellation(CancelCallHandler(call))
    }
    // This final report uses bytesRead as the content length, so completion is reported even if
    // throttling skipped the last chunk.
    progressCallback?.invoke(bytesRead, bytesRead)
    return Result(elapsedRealtime, true)
  }

  private companion object {
    private val json = lazy { Json { ignoreUnknownKeys = true } }
  }
}
