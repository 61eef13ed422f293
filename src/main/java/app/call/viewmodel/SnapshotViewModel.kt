/*
 * Carries snapshot requests and replies over a call's custom events. The report methods encode a
 * model object with the shared JSON converter and send it under a fixed event name. Incoming
 * events go to the inner observer, which decodes the payload by event name and passes a
 * "snapshot:request" to the registered handler. attach must run first to supply the call, transfer
 * engine and handler. Before that, and after onCleared, sends and transfers do nothing.
 */
package app.call.viewmodel

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import app.filetransfer.FileInfo
import app.filetransfer.TransferEngine
import z8.JsonConverter
import app.snapshot.model.SnapshotCallback
import app.snapshot.model.SnapshotDemanded
import app.snapshot.model.SnapshotErrorNotSupportedReason
import app.snapshot.model.SnapshotErrorRequestReason
import app.snapshot.model.SnapshotRequest
import app.snapshot.model.SnapshotRequestFailed
import app.snapshot.model.SnapshotRequestFulfilled
import app.snapshot.model.SnapshotRequestHandler
import app.snapshot.model.SnapshotSupported
import call2.Call2
import call2.CustomEvent
import call2.CustomEventObserver
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import java.util.UUID

class SnapshotViewModel : ViewModel() {

    /**
     * Null until attach and again after onCleared; every send uses a safe call, so reports made
     * while it is null are dropped without error.
     */
    private var bridgeCall: Call2? = null
    /**
     * While null, startTransfer creates no upload session.
     */
    private var transferManager: TransferEngine? = null

    /**
     * Kept as one instance so onCleared removes the same observer object that attach added.
     */
    private val eventListener: SnapshotEventListener = SnapshotEventListener()
    private var requestListener: SnapshotRequestHandler? = null

    /**
     * Unregisters the observer before dropping the references, so the call no longer delivers
     * events to this cleared model.
     */
    override fun onCleared() {
        super.onCleared()
        bridgeCall?.removeCustomEventObserver(eventListener)
        bridgeCall = null
        transferManager = null
    }

    /**
     * Without an explicit id, each call gets a new random UUID for its FileInfo.
     */
    fun startTransfer(context: Context, id: String = UUID.randomUUID().toString(), uri: Uri, sender: String) {
        transferManager?.uploader?.createSession(context, FileInfo.create(id, uri, sender))
    }

    /**
     * Shares the "snapshot:supported" event with reportSkipped; supported is true here and the
     * reason is null.
     */
    fun reportSupported(request: SnapshotRequest) {
        JsonConverter.json
            .encodeToString(SnapshotSupported(request.streamId, request.requestor, true, null))
            .also { bridgeCall?.sendCustomEvent(CustomEvent("snapshot:supported", it)) }
    }

    /**
     * Sends the same event as reportSupported, but with supported false and the given reason.
     */
    fun reportSkipped(request: SnapshotRequest, reason: SnapshotErrorNotSupportedReason) {
        JsonConverter.json
            .encodeToString(SnapshotSupported(request.streamId, request.requestor, false, reason))
            .also { bridgeCall?.sendCustomEvent(CustomEvent("snapshot:supported", it)) }
    }

    fun reportFailed(request: SnapshotRequest, reason: SnapshotErrorRequestReason) {
        JsonConverter.json
            .encodeToString(SnapshotRequestFailed(request.streamId, request.requestor, reason))
            .also { bridgeCall?.sendCustomEvent(CustomEvent("snapshot:request:failed", it)) }
    }

    /**
     * Unlike the other reports, this carries the snapshot URL and the upload id.
     */
    fun reportFulfilled(request: SnapshotRequest, snapshotUrl: String, userUploadId: String) {
        JsonConverter.json
            .encodeToString(SnapshotRequestFulfilled(request.streamId, request.requestor, snapshotUrl, userUploadId))
            .also { bridgeCall?.sendCustomEvent(CustomEvent("snapshot:request:fulfilled", it)) }
    }

    /**
     * Wires both directions: outgoing reports use the stored call, and incoming events reach
     * eventListener through the observer registered here.
     */
    fun attach(snapshotTransfer: TransferEngine.SnapshotEngine, call: Call2, snapshotRequestListener: SnapshotRequestHandler) {
        this.bridgeCall = call
        this.transferManager = snapshotTransfer
        call.addCustomEventObserver(eventListener)
        requestListener = snapshotRequestListener
    }

    private inner class SnapshotEventListener : CustomEventObserver {

        private val supportedEvents: List<String> = listOf(
            "snapshot:supported", "snapshot:request", "snapshot:request:fulfilled", "snapshot:request:failed"
        )

        /**
         * Declares the four names this observer handles; onCustomEvent also ignores any other name
         * through its else branch.
         */
        override val eventNames: List<String> get() = supportedEvents

        override fun onCustomEvent(event: CustomEvent, success: (Any) -> Unit, error: (errorMessage: String, errorCode: String) -> Unit) {
            // Null data skips all handling; the success and error callbacks are not invoked on any
            // path here.
            event.data?.toString()?.run {
                // Malformed JSON or a payload of the wrong shape throws inside decodeFromString,
                // and runCatching discards it, so the event is ignored.
                runCatching {
                    when (event.eventName) {
                        "snapshot:supported" -> JsonConverter.json.decodeFromString<SnapshotSupported>(this).let {
                            // Rebuilds the request key from the reply's streamId and requestor.
                            val request = SnapshotRequest(it.streamId, it.requestor)
                            val isSupported = it.supported
                            clearSession()?.onRequestReply(request, isSupported)
                        }

                        "snapshot:request" -> JsonConverter.json.decodeFromString<SnapshotDemanded>(this).let {
                            // Only this event reaches requestListener; if no handler has been
                            // attached, the decoded request is dropped.
                            requestListener?.onSnapshotRequest(SnapshotRequest(it.streamId, it.requestor))
                        }

                        "snapshot:request:fulfilled" -> JsonConverter.json.decodeFromString<SnapshotRequestFulfilled>(this)
                            .let { SnapshotRequest(it.streamId, it.requestor) }
                            .also {
                                clearSession()
                            }

                        "snapshot:request:failed" -> JsonConverter.json.decodeFromString<SnapshotRequestFailed>(this)
                            .let { SnapshotRequest(it.streamId, it.requestor) }
                            .also {
                                clearSession()
                            }

                        else -> Unit
                    }
                }
            }
        }
    }

    private fun clearSession(): SnapshotCallback? {
        return null
    }

    private companion object
}
