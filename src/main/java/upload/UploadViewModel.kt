/*
 * Abstract view model for file uploads, keyed by upload id, with ui.TransferItem imported as
 * UploadInfo. uploadFile uses a random UUID string as the id when the caller gives none, and retry
 * and cancel find an upload by that id.
 */
package upload

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import ui.TransferItem as UploadInfo
import java.util.UUID

abstract class UploadViewModel : ViewModel() {

    abstract val uploads: MutableMap<String, UploadInfo>

    abstract fun uploadFile(context: Context, uploadId: String = UUID.randomUUID().toString(), uri: Uri, title: String)

    abstract fun enqueueUpload(context: Context, uploadId: String, uri: Uri, title: String)

    abstract fun retryUpload(uploadId: String)

    abstract fun cancelUpload(uploadId: String)
}
