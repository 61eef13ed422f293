package app.call2

import android.net.Uri

/**
 * A file another participant uploaded during the call, offered for download.
 *
 * @property uri where the file can be fetched
 * @property user who shared it
 */
data class DownloadAvailable(val uri: Uri, val user: String)
