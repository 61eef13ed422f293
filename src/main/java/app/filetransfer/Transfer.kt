/*
 * Models one file transfer: the FileInfo it carries and a TransferState that is idle, progressing,
 * succeeded, failed or cancelled.
 */
package app.filetransfer

import android.net.Uri

interface Transfer {

    sealed class TransferState {

        object IdleState : TransferState()

        data class ProgressState(val progress: Long) : TransferState()

        data class SuccessState(val id: String, val uri: Uri) : TransferState()

        data class ErrorState(val throwable: Throwable) : TransferState()

        object CancelledState : TransferState()
    }

    val info: FileInfo

    val state: TransferState
}
