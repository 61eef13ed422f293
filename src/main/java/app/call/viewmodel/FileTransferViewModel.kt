/*
 * Bridges a call's custom events and a file transfer engine into streams of transfer-list rows.
 * When another participant's upload announcement arrives, it becomes a pending download offer and
 * a notification. Uploader and downloader events are mapped into rows, and each finished upload is
 * announced back to the call. All rows are cached by id in one shared map, which retry reads from.
 * init must run before the three state flows are read, and onCleared detaches the observer and
 * drops the engine.
 */
package app.call.viewmodel

import android.content.Context
import android.net.Uri
import app.bridge.CallNotifier
import app.call2.DownloadAvailable
import app.fileshare.DirectoryWatcher
import app.filetransfer.DownloadTransfer
import app.filetransfer.FileInfo
import app.filetransfer.TransferEngine
import app.filetransfer.Transfer
import app.filetransfer.UploadTransfer
import call2.Call2
import call2.CustomEvent
import call2.CustomEventObserver
import com.calmevo.collaboration_suite_utils.ContextRetainer
import z8.JsonConverter
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.onEach
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import app.networking.model.FileUploaded
import org.json.JSONObject
import ui.TransferItem
import upload.UploadViewModel
import java.util.UUID

class FileTransferViewModel : UploadViewModel() {
    private val items = mutableMapOf<String, TransferItem>()
    private var call: Call2? = null
    private var fileTransfer: TransferEngine? = null
    private var fileWatcher: DirectoryWatcher? = null

    // Turns the other participants' upload announcements into download offers.
    private val uploadListener = object : CustomEventObserver {
        override val eventNames = listOf(FILE_TRANSFER_EVENT)

        override fun onCustomEvent(
            event: CustomEvent,
            onSuccess: (Any) -> Unit,
            onError: (String, String) -> Unit
        ) {
            // Events without data are ignored.
            val data = event.data?.toString() ?: return
            // Any failure while decoding, parsing, emitting or notifying is caught and dropped,
            // and neither onSuccess nor onError is called.
            runCatching {
                if (event.eventName == FILE_TRANSFER_EVENT) {
                    val file = JsonConverter.json.decodeFromString<FileUploaded>(data)
                    // The offer's user is the alias when present and otherwise falls back to the
                    // sender name.
                    val offer = DownloadAvailable(uri = Uri.parse(file.url), user = file.userAlias ?: file.senderName)
                    // tryEmit never suspends here: with replay 1 and DROP_OLDEST the newest offer
                    // replaces an older unread one.
                    uploadRequests.tryEmit(offer)
                    // The shared file is announced by the file notification, titled with its sender
                    // and named as the transfer list names it.
                    val name = offer.uri.lastPathSegment.orEmpty()
                    CallNotifier.showFileNotification(ContextRetainer.context,
                        app.files2.FileInfo(UUID.randomUUID().toString(), name, "", 0, file.url, offer.user), null, offer.user, name)
                }
            }
        }
    }

    /**
     * Exposes the live map itself, so callers see rows as they are added or replaced by id.
     */
    override val uploads get() = items
    /**
     * Replay 1 means every new collector of uploadStates first receives the latest offer again,
     * and building its row draws a fresh random id, so that offer gets another Pending entry.
     */
    private val uploadRequests = MutableSharedFlow<DownloadAvailable>(
        replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    /**
     * Filled by the directory watcher set up in init; a late collector of sharedUris still gets
     * the most recent file.
     */
    private val uriRequests = MutableSharedFlow<Uri>(
        replay = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val sharedUris = uriRequests.asSharedFlow()

    /**
     * Assigned only in init; reading any of these three flows before init throws
     * UninitializedPropertyAccessException.
     */
    lateinit var uploadStates: Flow<TransferItem>
        private set

    lateinit var transferStates: Flow<TransferItem>
        private set

    lateinit var progressStates: Flow<TransferItem>
        private set

    /**
     * A cold wrapper: each collect subscribes to the source again and turns every offer into a row
     * in the collector's coroutine, so a slow downstream emit holds back the source.
     */
    private inner class UploadStateFlow(
        private val source: Flow<DownloadAvailable>,
        private val context: Context
    ) : Flow<TransferItem> {
        override suspend fun collect(collector: FlowCollector<TransferItem>) {
            source.collect(UploadStateCollector(collector, context))
        }

        private inner class UploadStateCollector(
            private val collector: FlowCollector<TransferItem>,
            private val context: Context
        ) : FlowCollector<DownloadAvailable> {
            override suspend fun emit(value: DownloadAvailable) {
                val newItem = buildUploadItem(value, context)
                collector.emit(newItem)
            }
        }
    }

    /**
     * Same pattern for uploader events; buildTransferItem marks them as Upload rows.
     */
    private inner class TransferStateFlow(
        private val source: Flow<UploadTransfer>,
        private val context: Context
    ) : Flow<TransferItem> {
        override suspend fun collect(collector: FlowCollector<TransferItem>) {
            source.collect(TransferStateCollector(collector, context))
        }

        private inner class TransferStateCollector(
            private val collector: FlowCollector<TransferItem>,
            private val context: Context
        ) : FlowCollector<UploadTransfer> {
            override suspend fun emit(value: UploadTransfer) {
                val newItem = buildTransferItem(value, context)
                collector.emit(newItem)
            }
        }
    }

    /**
     * Same pattern for downloader events; they become Download rows because they are not
     * UploadTransfer.
     */
    private inner class TransferProgressFlow(
        private val source: Flow<DownloadTransfer>,
        private val context: Context
    ) : Flow<TransferItem> {
        override suspend fun collect(collector: FlowCollector<TransferItem>) {
            source.collect(TransferProgressCollector(collector, context))
        }

        private inner class TransferProgressCollector(
            private val collector: FlowCollector<TransferItem>,
            private val context: Context
        ) : FlowCollector<DownloadTransfer> {
            override suspend fun emit(value: DownloadTransfer) {
                val newItem = buildTransferItem(value, context)
                collector.emit(newItem)
            }
        }
    }

    /**
     * Maps an engine state to a row state. Only progress and success set the byte count, and only
     * success sets the result uri. Example: a ProgressState of 512 on a 2048-byte file gives
     * InProgress with downloaded 512 and total 2048; on success downloaded becomes 2048. Idle,
     * error and cancelled keep 0.
     */
    private fun buildTransferItem(
        transfer: Transfer,
        context: Context
    ): TransferItem {
        var downloaded: Long = 0
        var uri: Uri? = null
        val state: TransferItem.State = when (val state = transfer.state) {
            is Transfer.TransferState.IdleState -> {
                TransferItem.State.Idle
            }

            is Transfer.TransferState.ProgressState -> {
                downloaded = state.progress
                TransferItem.State.InProgress
            }

            is Transfer.TransferState.SuccessState -> {
                downloaded = transfer.info.size
                uri = state.uri
                TransferItem.State.Success
            }

            is Transfer.TransferState.ErrorState -> {
                TransferItem.State.Failed
            }

            is Transfer.TransferState.CancelledState -> {
                TransferItem.State.Cancelled
            }
        }
        val type: TransferItem.Type = if (transfer is UploadTransfer) {
            TransferItem.Type.Upload
        } else {
            TransferItem.Type.Download
        }
        return TransferItem(
            context = context,
            id = transfer.info.id,
            transferUri = transfer.info.uri,
            user = transfer.info.sender,
            timestamp = transfer.info.creationTime,
            total = transfer.info.size,
            downloaded = downloaded,
            state = state,
            uri = uri,
            type = type
        ).also { items[it.id] = it }
    }

    /**
     * An offer row has no engine transfer yet, so it gets a random id, Pending state and Download
     * type.
     */
    private fun buildUploadItem(
        available: DownloadAvailable,
        context: Context
    ) = TransferItem(
        context = context,
        id = UUID.randomUUID().toString(),
        transferUri = available.uri,
        user = available.user,
        state = TransferItem.State.Pending,
        type = TransferItem.Type.Download
    ).also { items[it.id] = it }

    // Announces a finished upload to the other participants of the call.
    private fun sendUploadRequest(uri: Uri, sender: String) {
        // The keys match the url, userAlias and senderName properties that uploadListener reads
        // back.
        val data = JSONObject().put("url", uri.toString())
            .put("userAlias", sender)
            .put("senderName", sender)
        call?.sendCustomEvent(CustomEvent(FILE_TRANSFER_EVENT, JsonConverter.json.encodeToString(data)))
    }

    /**
     * After this, every engine call below goes through a null reference and does nothing.
     */
    override fun onCleared() {
        super.onCleared()
        call?.removeCustomEventObserver(uploadListener)
        fileWatcher?.stop()
        call = null
        fileWatcher = null
        fileTransfer = null
    }

    override fun cancelUpload(downloadId: String) {
        // The id names an upload or a download of the transfer list; the uploader cancels by id with connect.
        fileTransfer?.uploader?.connect(downloadId)
        fileTransfer?.downloader?.cancel(downloadId)
    }

    override fun retryUpload(uploadId: String) {
        // Starts the failed or cancelled transfer again under the same id, so its row is updated.
        val item = items[uploadId] ?: return
        // Unknown ids are ignored. Upload rows open a new uploader session; any other row goes
        // through enqueueUpload, which hands it to the downloader.
        if (item.type == TransferItem.Type.Upload) uploadFile(item.context, item.id, item.transferUri, item.user)
        else enqueueUpload(item.context, item.id, item.transferUri, item.user)
    }

    override fun enqueueUpload(
        context: Context,
        id: String,
        uri: Uri,
        sender: String
    ) {
        // Does nothing before init or after onCleared.
        fileTransfer?.downloader?.add(
            context,
            FileInfo.create(id, uri, sender)
        )
    }

    override fun uploadFile(
        context: Context,
        id: String,
        uri: Uri,
        sender: String
    ) {
        // Does nothing before init or after onCleared.
        fileTransfer?.uploader?.createSession(context, FileInfo.create(id, uri, sender))
    }

    fun init(
        context: Context,
        fileTransfer: TransferEngine.FileUploadEngine,
        call: Call2
    ) {
        this.call = call
        this.fileTransfer = fileTransfer
        // onEach is lazy: the announcement is sent only while transferStates is being collected,
        // and once per collector.
        val transfers = fileTransfer.uploader.events
            .onEach { event ->
                when (val state = event.state) {
                    is Transfer.TransferState.SuccessState -> {
                        sendUploadRequest(state.uri, event.info.sender)
                    }

                    else -> {}
                }
            }
        transferStates = TransferStateFlow(transfers, context)
        progressStates =
            TransferProgressFlow(fileTransfer.downloader.events, context)
        uploadStates =
            UploadStateFlow(uploadRequests.asSharedFlow(), context)
        // Registered after the flows are built, so an incoming offer always finds uploadRequests
        // ready.
        call.addCustomEventObserver(uploadListener)
        // Watches the downloader's output directory and forwards each reported uri to sharedUris.
        fileWatcher = DirectoryWatcher(
            context,
            fileTransfer.downloader.config.outputDirPath
        ) { uri ->
            uriRequests.tryEmit(uri)
        }
    }

    fun pauseDownload() {
        // Cancels every download in the downloader.
        fileTransfer?.downloader?.cancelAll()
    }

    fun pauseUpload() {
        // Disconnects the uploader; its running uploads are handled by the engine.
        fileTransfer?.uploader?.disconnect()
    }

    private companion object {
        /**
         * The same name is used to send announcements and to filter incoming ones, so both ends
         * must agree on it.
         */
        const val FILE_TRANSFER_EVENT = "upload:new"
    }
}
