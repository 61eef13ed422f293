/*
 * Downloads each file in its own coroutine into a content URI and publishes every state change as
 * a DownloadTransfer on one shared flow. add builds an idle transfer, then a job creates the
 * target file, streams the body while emitting progress, and finally emits success or error. A
 * completion handler emits the cancelled state and removes the job from jobs, so cancel and
 * cancelAll only signal the job. Failed and cancelled downloads delete the file created for them.
 */
package app.download

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import app.fileshare2.DownloadFolders
import app.fileshare2.FileStorage
import app.filetransfer.DownloadTransfer
import app.filetransfer.FileInfo
import app.filetransfer.Transfer.TransferState
import app.filetransfer.TransferEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import logging.PriorityLogger
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

internal class HttpDownloader(private val transferTransferConfiguration: TransferEngine.TransferConfiguration) : Downloader {

    /**
     * SupervisorJob keeps one failed download from cancelling the others, and the scope is built
     * on the first add.
     */
    val scope = lazy { CoroutineScope(SupervisorJob()?.plus(Dispatchers.Default) ?: Dispatchers.Default) }

    /**
     * Keyed by FileInfo id; a repeat add with the same id overwrites the entry, so cancel reaches
     * only the newest job.
     */
    private val jobs = ConcurrentHashMap<String, Job>()

    private val logTag = 2048 // Download logs

    /**
     * replay = 1 gives late subscribers the latest state, and DROP_OLDEST makes tryEmit always
     * succeed without suspending.
     */
    private val mutableEvents = MutableSharedFlow<DownloadTransfer>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    override val config: TransferEngine.TransferConfiguration.OutputConfig
        get() = transferTransferConfiguration.outputConfig

    override val events: SharedFlow<DownloadTransfer>
        get() = mutableEvents

    override fun cancel(downloadId: String) {
        transferTransferConfiguration.logger?.info(logTag, message = "Cancelling download")
        jobs[downloadId]?.cancel()
        transferTransferConfiguration.logger?.debug(logTag, message = "Download cancelled $downloadId")
    }

    override fun cancelAll() {
        transferTransferConfiguration.logger?.info(logTag, message = "Cancelling all downloads")
        jobs.values.forEach { it.cancel() }
        transferTransferConfiguration.logger?.debug(logTag, message = "All download cancelled")
    }

    override fun add(context: Context, info: FileInfo): DownloadTransfer {
        transferTransferConfiguration.logger?.info(logTag, message = "Initiating download")

        val networkUrl = info.uri.toString()

        // Replaced by each progress callback, so later states carry the reported total size.
        var currentInfo = info
        // Reassigned once the file exists; the error and cancel paths delete whatever it points to
        // at that time.
        var downloadTo = Uri.parse("")
        val downloadTransfer = DownloadTransfer(info, TransferState.IdleState)

        transferTransferConfiguration.logger?.debug(logTag, message = "Download initialized $downloadTransfer")

        val jobId = info.id

        val newJob = scope.value.launch(start = CoroutineStart.LAZY) {
            val result = runCatching {
                val targetDirUri = DownloadFolders.downloadDirectoryUri(context, transferTransferConfiguration.outputConfig.outputDirPath)

                // The extension is looked up in lowercase, so photo.JPG maps like photo.jpg; an
                // unknown extension yields an empty type.
                val mimeType = MimeTypeMap.getFileExtensionFromUrl(networkUrl)?.let {
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(it.lowercase())
                } ?: ""
                // The file name is the text after the last slash: .../files/report.pdf gives
                // report.pdf, and a URL without a slash is used whole.
                downloadTo = FileStorage.createDownloadUri(
                    targetDirUri, context, networkUrl.substring(networkUrl.lastIndexOf('/') + 1), mimeType
                )

                transferTransferConfiguration.logger?.debug(logTag, message = "Created $currentInfo at $downloadTo")
                // The idle transfer is published only after the target file has been created.
                mutableEvents.tryEmit(downloadTransfer)

                transferTransferConfiguration.logger?.debug(logTag, message = "Building request")
                // A null output stream throws inside runCatching, so it ends as an error state
                // with the file deleted.
                transferTransferConfiguration.outputConfig.httpStack.download(networkUrl).setProgressListener { downloadedBytes, totalBytes ->
                    currentInfo = FileInfo(info.id, info.uri, info.sender, info.creationTime, totalBytes)
                    mutableEvents.tryEmit(DownloadTransfer(currentInfo, TransferState.ProgressState(downloadedBytes)))
                    transferTransferConfiguration.logger?.info(logTag, message = "Download in progress")
                    transferTransferConfiguration.logger?.debug(logTag, message = "Downloaded $downloadedBytes of $totalBytes")
                }.downloadTo(context.contentResolver.openOutputStream(downloadTo) ?: throw IllegalAccessException("Could not access the file"))
            }

            // Success carries the last FileInfo seen, so its size is the total from the final
            // progress callback.
            if (result.isSuccess) {
                mutableEvents.tryEmit(DownloadTransfer(currentInfo, TransferState.SuccessState(info.id, downloadTo)))
                transferTransferConfiguration.logger?.info(logTag, message = "Download successful")
                transferTransferConfiguration.logger?.debug(logTag, message = "Download successful: $currentInfo")
            }
            // Cancellation is left to the completion handler, so a cancelled download is not
            // reported as an error.
            result.exceptionOrNull()?.takeIf { it !is CancellationException }?.let { exception ->
                mutableEvents.tryEmit(DownloadTransfer(currentInfo, TransferState.ErrorState(exception)))
                transferTransferConfiguration.logger?.info(logTag, message = "An error occurred")
                transferTransferConfiguration.logger?.error(logTag, message = "Error occurred: $exception")
                FileStorage.deleteFile(downloadTo, context)
                transferTransferConfiguration.logger?.debug(logTag, message = "Downloaded file deleted")
            }
        }

        // Runs for every ending; only cancellation emits here, and every case drops the job from
        // jobs.
        newJob.invokeOnCompletion { cause ->
            if (cause is CancellationException) {
                mutableEvents.tryEmit(DownloadTransfer(currentInfo, TransferState.CancelledState))
                transferTransferConfiguration.logger?.info(logTag, message = "Download cancelled")
                transferTransferConfiguration.logger?.debug(logTag, message = "Download cancelled: $currentInfo")
                FileStorage.deleteFile(downloadTo, context)
                transferTransferConfiguration.logger?.debug(logTag, message = "Downloaded file deleted")
            }
            jobs.remove(currentInfo.id)
        }

        newJob.start()
        jobs[jobId] = newJob

        return downloadTransfer
    }
}
