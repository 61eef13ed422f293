package fileshare.okhttp

import android.net.Uri
import android.webkit.MimeTypeMap
import app.fileshare2.awaitBody
import app.networking.transfer.Result
import app.networking.transfer.UploadRequest
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File
import java.util.Date

/**
 * An [ApiClient] implementation for executing form multipart HTTP POST requests.
 *
 * @property httpClient The OkHttp client to execute the request.
 * @property serverUrl The URL of the server for the request.
 * @property file The file to upload.
 * @property keepFileOnSuccess Whether to keep the file if the request is successful.
 */
internal class OkHttpMultipartRequest(
    httpClient: OkHttpClient,
    serverUrl: String,
    private val file: File,
    private val keepFileOnSuccess: Boolean
) : ApiClient<OkHttpMultipartRequest>(httpClient, serverUrl), UploadRequest {

  private var callback: ProgressListener? = null

  private val headersBuilder = MultipartBody.Builder()

  /**
   * @see UploadRequest.setCallback
   */
  override fun setCallback(callback: ProgressListener) = apply {
    this.callback = callback
  }

  /**
   * @see UploadRequest.addField
   */
  override fun addField(name: String, value: String) = apply {
    headersBuilder.addFormDataPart(name, value)
  }

  /**
   * @see UploadRequest.execute
   */
  override suspend fun execute(): Result<String> {
    val elapsedRealtime = Date().time

    val fileName = file.name
    // Encoding the path first keeps spaces and similar characters from making the extension lookup
    // come back empty.
    val extension = MimeTypeMap.getFileExtensionFromUrl(Uri.encode(file.toString()))
    val mimeTypeMap = MimeTypeMap.getSingleton()
    // A file without a known extension (the upload's cache copy has none) is sent as plain bytes.
    val mimeType = mimeTypeMap.getMimeTypeFromExtension(extension.lowercase()) ?: "application/octet-stream"
    val mediaType = mimeType.toMediaTypeOrNull()

    // The builder is shared, so fields from addField come before these parts. Cache-Control and
    // Content-Type are sent as form fields, not as HTTP headers.
    val body = headersBuilder.setType(MultipartBody.FORM)
        .addFormDataPart("Cache-Control", "max-age=86400")
        .addFormDataPart("Content-Type", "multipart/form-data")
        .addFormDataPart("file", fileName, file.asRequestBody(mediaType))
        .build()

    val request = requestBuilder
        .post(body)
        .tag(ProgressListener::class.java, callback)
        .build()

    val call = httpClient.newCall(request)
    val result = call.awaitBody<String>()
    // Deletion happens only after the body arrives. If awaitBody throws, the file stays on disk.
    if (!keepFileOnSuccess && file.exists()) file.delete()

    return Result(elapsedRealtime, result)
  }
}
