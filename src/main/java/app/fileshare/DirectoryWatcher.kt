/*
 * Wraps a DeleteFileObserver on the Uri of a download directory and hands it the move-or-remove
 * callback; stop() detaches its listener and quits its thread.
 */
package app.fileshare

import android.content.Context
import android.net.Uri
import android.os.Build
import app.fileshare2.DownloadFolders

class DirectoryWatcher(context: Context, dirPath: String, onFileMovedOrRemoved: ((Uri) -> Unit)?) {
    private var callback: ((Uri) -> Unit)? = onFileMovedOrRemoved

    private var observer = DeleteFileObserver(context, DownloadFolders.downloadDirectoryUri(context, dirPath), callback)

    fun stop() {
        callback = null
        val observer = observer
        // From Android R on, teardown unregisters the content observer via the resolver; older
        // versions stop the file observer instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            observer.contextRef.get()?.contentResolver?.unregisterContentObserver(observer.contentObserver)
        } else {
            observer.observer.stopWatching()
        }
        observer.listener = null
        observer.thread.quitSafely()
    }
}
