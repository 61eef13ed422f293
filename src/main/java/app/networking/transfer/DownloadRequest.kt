/*
 * Chainable download request: each setter returns the request, then a suspend call either decodes
 * the response into a type or writes it to a stream.
 */
package app.networking.transfer

import java.io.OutputStream
import kotlin.reflect.KClass

interface DownloadRequest {
    fun addHeader(name: String, value: String): DownloadRequest

    fun setToken(token: String): DownloadRequest

    fun setProgressListener(listener: (Long, Long) -> Unit): DownloadRequest

    suspend fun <T : Any> execute(type: KClass<T>): Result<T>

    suspend fun downloadTo(outputStream: OutputStream): Result<Boolean>
}
