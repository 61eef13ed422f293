/*
 * Starts upload and download requests for a URL, and uploads take a keep-file-on-success flag.
 */
package app.networking.transfer

import java.io.File

interface TransferClient {
    fun upload(url: String, file: File, keepFileOnSuccess: Boolean): UploadRequest

    fun download(url: String): DownloadRequest
}
