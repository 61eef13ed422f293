/*
 * Watches snapshot upload events for as long as the activity's lifecycle scope runs. For each
 * upload that succeeded, it reports the next pending capture request as fulfilled with the
 * uploaded uri and id, then deletes the local file.
 */
package com.privator.android_sdk.call

import androidx.core.net.toFile
import androidx.lifecycle.lifecycleScope
import app.filetransfer.Transfer.TransferState.SuccessState
import app.filetransfer.TransferEngine
import app.filetransfer.UploadTransfer
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal class SnapshotCollector(
    private val engine: TransferEngine.SnapshotEngine,
    private val activity: PrivatorCallActivity,
) {
    fun collect() {
        val saver = SnapshotSaver(activity)
        engine.uploader.events.onEach { saver.save(it) }.launchIn(activity.lifecycleScope)
    }

    private class SnapshotSaver(private val activity: PrivatorCallActivity) {
        fun save(transfer: UploadTransfer) {
            val state = transfer.state
            if (state !is SuccessState) return

            // A successful upload with no waiting request is dropped. Requests are paired with
            // uploads in queue order, not by id.
            val request = activity.pendingMessages.poll() ?: return
            activity.captureManager.reportFulfilled(request, state.uri.toString(), state.id)

            // delete the local snapshot file, ignoring any failure
            runCatching {
                transfer.info.uri.toFile().delete()
            }
        }
    }
}
