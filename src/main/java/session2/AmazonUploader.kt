/*
 * Uploads a file given by a Uri to an endpoint described by a policy from policyProvider,
 * reporting each stage on one shared event flow. createSession measures the source, copies it into
 * a cache file and launches a coroutine that fetches the policy, builds the request with
 * buildRequest and executes it, emitting Idle, Progress, Success, Error or Cancelled transfers.
 * Running jobs are kept in jobs under the file id, so connect cancels one upload and disconnect
 * cancels all of them. When a job completes, its entry is removed and its cache file deleted. The
 * flow replays only the latest transfer and drops older ones when full.
 */
package session2

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.core.net.toFile
import app.filetransfer.FileInfo
import app.filetransfer.Transfer.TransferState.CancelledState
import app.filetransfer.Transfer.TransferState.ErrorState
import app.filetransfer.Transfer.TransferState.IdleState
import app.filetransfer.Transfer.TransferState.ProgressState
import app.filetransfer.Transfer.TransferState.SuccessState
import app.filetransfer.TransferEngine.TransferConfiguration
import app.filetransfer.UploadTransfer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import app.networking.transfer.UploadRequest
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import fileshare.okhttp.ProgressListener
import app.fileshare2.FileStorage
import app.fileshare.upload.AmazonTransferPolicy
import app.fileshare.upload.AmazonTransferPolicyProvider
import java.io.File
import java.io.FileNotFoundException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/**
 * This class is made to handle uploads to Amazon.
 *
 * @property transferTransferConfiguration Configuration used for the transfer.
 * @property policyProvider Provider for Upload Policy.
 *
 * @constructor Create [AmazonUploader].
 */
class AmazonUploader(
    private val transferTransferConfiguration: TransferConfiguration,
    private val policyProvider: AmazonTransferPolicyProvider
) : SessionManager {

    /**
     * Created on the first createSession call; the SupervisorJob keeps one failed upload from
     * cancelling the others, and work runs on the Default dispatcher.
     */
    private val scope = lazy {
        val job = SupervisorJob()
        val context = job + Dispatchers.Default
        CoroutineScope(context)
    }

    //region Status and job handling

    private val logTag = 1024 // Upload logs
    /**
     * Keyed by FileInfo id and concurrent because completion handlers remove entries from worker
     * threads; a repeated id replaces the stored job.
     */
    private val jobs = ConcurrentHashMap<String, Job>()

    //endregion

    private val mutableEvents = MutableSharedFlow<UploadTransfer>(
        replay = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    override fun createSession(
        context: Context,
        info: FileInfo
    ): UploadTransfer {
        transferTransferConfiguration.logger?.info(logTag, message = "Initiating upload")

        // A random name keeps concurrent uploads from sharing one cache file.
        val file = File(transferTransferConfiguration.cacheConfig.cacheDirPath, UUID.randomUUID().toString())

        // The extension is the media subtype, so "image/jpeg" gives "jpeg"; it is null if the
        // lookup throws or the type cannot be parsed, and the job later fails on a null or blank
        // value.
        val extension = kotlin.runCatching { FileStorage.getMimeType(info.uri, context) }
            .map { it?.toMediaTypeOrNull()?.subtype }
            .getOrNull()

        // Content Uris read OpenableColumns.SIZE from the resolver and other Uris use the file
        // length; a missing file, or any exception such as toFile on a non-file scheme, yields -1.
        val size = kotlin.runCatching {
            when (info.uri.scheme) {
                "content" -> {
                    val returnCursor = context.contentResolver.query(info.uri, null, null, null, null)
                    returnCursor.use {
                        val sizeIndex = it!!.getColumnIndexOrThrow(OpenableColumns.SIZE)
                        it.moveToFirst()
                        it.getLong(sizeIndex)
                    }
                }
                else -> {
                    val filePath = info.uri.toFile()
                    if (filePath.exists())
                        filePath.length()
                    else -1L
                }
            }
        }.getOrNull() ?: -1L

        // A var because the progress callback replaces it with one holding the reported total, so
        // later events carry that size.
        var uploadFile = FileInfo(
            id = info.id,
            uri = info.uri,
            sender = info.sender,
            creationTime = info.creationTime,
            size = size
        )

        val transferResult: UploadTransfer = UploadTransfer(
            info = uploadFile,
            state = IdleState
        )

        transferTransferConfiguration.logger?.debug(logTag, message = "Upload initialized $transferResult")

        val jobId = uploadFile.id
        var policy: AmazonTransferPolicy? = null

        // Started lazily so the job is stored in jobs and its completion handler attached before
        // it can run; a job that finished first would otherwise leave a stale entry behind.
        val job = scope.value.launch(start = CoroutineStart.LAZY) {
            kotlin.runCatching {
                val success = FileStorage.copyFile(info.uri, context, Uri.fromFile(file))
                transferTransferConfiguration.logger?.debug(logTag, message = "File copied in the cache")

                // A failed copy or a missing extension is thrown as FileNotFoundException and
                // reported as ErrorState.
                if (!success || extension.isNullOrBlank())
                    throw FileNotFoundException()

                policy = policyProvider.getTransferPolicy(
                    transferTransferConfiguration.cacheConfig.httpStack
                )

                transferTransferConfiguration.logger?.debug(logTag, message = "Policy downloaded $policy")

                // The Idle transfer is emitted only after the copy and the policy fetch succeed.
                mutableEvents.tryEmit(transferResult)

                transferTransferConfiguration.logger?.debug(logTag, message = "Building request")

                // The execute result becomes the runCatching value; policy was assigned just
                // above, so it is non-null here.
                return@runCatching buildRequest(policy!!, file, extension)
                    .setCallback(object : ProgressListener {
                        override fun onProgress(bytesUploaded: Long, totalBytes: Long) {
                            uploadFile = FileInfo(
                                id = info.id,
                                uri = info.uri,
                                sender = info.sender,
                                creationTime = info.creationTime,
                                size = totalBytes
                            )

                            mutableEvents.tryEmit(
                                UploadTransfer(
                                    info = uploadFile,
                                    state = ProgressState(bytesUploaded)
                                )
                            )

                            transferTransferConfiguration.logger?.info(logTag, message = "Upload in progress")
                            transferTransferConfiguration.logger?.debug(
                                logTag,
                                message = "Upload $bytesUploaded of $totalBytes"
                            )
                        }
                    }).execute()
            }.onSuccess {
                // The success Uri appends the extension to completeUrl, so completeUrl "x/abc"
                // with "jpeg" gives "x/abc.jpeg".
                mutableEvents.tryEmit(
                    UploadTransfer(uploadFile, SuccessState(id = policy!!.userUploadId, uri = Uri.parse("${policy!!.completeUrl}.$extension")))
                )

                transferTransferConfiguration.logger?.info(logTag, message = "Upload successful")
                transferTransferConfiguration.logger?.debug(logTag, message = "Upload successful: $uploadFile")
            }.onFailure {
                // Cancellation is not reported as an error here, because the completion handler
                // emits CancelledState instead.
                if (it is CancellationException)
                    return@onFailure

                mutableEvents.tryEmit(UploadTransfer(uploadFile, ErrorState(it)))

                transferTransferConfiguration.logger?.info(logTag, message = "An error occurred")
                transferTransferConfiguration.logger?.error(logTag, message = "Error occurred: $it")
            }
        }

        // Runs on every completion: it emits Cancelled only when the cause is a cancellation, then
        // always removes the job entry and deletes the cache copy.
        job.invokeOnCompletion {
            if (it is CancellationException) {
                mutableEvents.tryEmit(UploadTransfer(uploadFile, CancelledState))

                transferTransferConfiguration.logger?.info(logTag, message = "Upload cancelled")
                transferTransferConfiguration.logger?.debug(logTag, message = "Upload cancelled: $uploadFile")
            }

            jobs.remove(uploadFile.id)
            file.delete()
        }

        jobs[jobId] = job
        job.start()

        return transferResult
    }

    override val events: SharedFlow<UploadTransfer>
        get() = mutableEvents

    /**
     * Cancels the job stored under this id; an unknown id does nothing.
     */
    override fun connect(uploadId: String) {
        transferTransferConfiguration.logger?.info(logTag, message = "Cancelling upload")
        jobs[uploadId]?.cancel()
        transferTransferConfiguration.logger?.debug(logTag, message = "Upload cancelled $uploadId")
    }

    override fun disconnect() {
        transferTransferConfiguration.logger?.info(logTag, message = "Cancelling all uploads")
        // Only cancels; each entry is removed later by its job's completion handler.
        jobs.values.forEach { it.cancel() }
        transferTransferConfiguration.logger?.debug(logTag, message = "All uploads cancelled")
    }

    /**
     * Inside run, endpoint and headers come from the policy; the request gets a key field made of
     * policy.key plus the extension, then the Policy field, then each header entry as its own
     * field.
     */
    private fun buildRequest(
        policy: AmazonTransferPolicy,
        file: File,
        extension: String
    ): UploadRequest = policy.run {
        val request = transferTransferConfiguration.cacheConfig.httpStack.upload(endpoint, file, false)
            .addField("key", "${policy.key}.$extension")
            .addField("Policy", policy.policy)

        headers.entries.forEach {
            request.addField(it.key, it.value)
        }

        request
    }

    private companion object
}
