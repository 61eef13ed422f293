package app.filetransfer

import android.net.Uri
import java.util.Date
import java.util.UUID

/**
 * size defaults to -1, and creationTime defaults to construction time in epoch milliseconds.
 */
data class FileInfo(val id: String = UUID.randomUUID().toString(), val uri: Uri, val sender: String, val creationTime: Long = Date().time, val size: Long = -1) {

    companion object {

        /**
         * Create [FileInfo]
         * @param id [String]
         * @param uri [Uri]
         * @param sender [String]
         * @return [app.filetransfer.FileInfo]
         */
        fun create(id: String = UUID.randomUUID().toString(), uri: Uri, sender: String): FileInfo {
            // Leaves size at -1 and stamps creationTime now.
            return FileInfo(id, uri, sender)
        }
    }
}
