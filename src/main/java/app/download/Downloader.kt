/*
 * Declares a downloader: add turns a FileInfo into a DownloadTransfer, events streams transfers,
 * cancel targets one id and cancelAll every download.
 */
package app.download

import android.content.Context
import app.filetransfer.DownloadTransfer
import app.filetransfer.FileInfo
import app.filetransfer.TransferEngine
import kotlinx.coroutines.flow.SharedFlow

interface Downloader {

    val config: TransferEngine.TransferConfiguration.OutputConfig

    val events: SharedFlow<DownloadTransfer>

    fun cancel(downloadId: String)

    fun cancelAll()

    fun add(context: Context, info: FileInfo): DownloadTransfer

}
