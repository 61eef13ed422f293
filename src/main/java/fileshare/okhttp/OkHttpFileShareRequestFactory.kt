package fileshare.okhttp

import app.networking.transfer.DownloadRequest
import app.networking.transfer.TransferClient
import app.networking.transfer.UploadRequest
import okhttp3.OkHttpClient
import java.io.File

/**
 * A [TransferClient] implementation using OkHttp as a client.
 *
 * @param httpClient The OkHttp client to wrap.
 */
internal class OkHttpFileShareRequestFactory(
    private val httpClient: OkHttpClient
) : TransferClient {

    /**
     * @see TransferClient.upload
     */
    override fun upload(url: String, file: File, keepFileOnSuccess: Boolean): UploadRequest {
        // Each call builds a new request, so fields and callbacks set on one upload never carry
        // over to another.
        return OkHttpMultipartRequest(httpClient, url, file, keepFileOnSuccess)
    }

    /**
     * @see TransferClient.download
     */
    override fun download(url: String): DownloadRequest {
        return OkHttpGetRequest(httpClient, url)
    }
}
