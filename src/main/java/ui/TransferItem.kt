package ui

import android.content.Context
import android.net.Uri

/**
 * One row of the call's transfer list: an upload of this user or a file shared by another
 * participant that can be downloaded.
 *
 * @property transferUri where the file is read from (upload) or fetched from (download)
 * @property uri the stored file once the transfer succeeded
 */
class TransferItem(
    val context: Context,
    val id: String,
    val transferUri: Uri,
    val user: String,
    val timestamp: Long = System.currentTimeMillis(),
    val total: Long = -1,
    val downloaded: Long = 0,
    val state: State,
    val uri: Uri? = null,
    val type: Type
) {
    /** Share of the file transferred, from 0 to 100; 0 while the size is unknown. */
    val progress: Int
        get() = if (total > 0) (downloaded * 100 / total).toInt() else 0

    enum class State { Pending, Idle, InProgress, Success, Failed, Cancelled }

    enum class Type { Upload, Download }

    override fun toString() = "TransferItem(id=$id, type=$type, state=$state, $downloaded/$total)"
}
