/*
 * Builds a download notification from a file's id, URL and sender plus the given title, text and
 * extras. It then passes that notification to the handler as DOWNLOADING_FILE.
 */
package filedownload

import android.content.Context
import android.os.Bundle
import app.files.FileNotificationHandler
import app.files.FileSharingNotification
import app.files.NotificationType
import app.notification3.FileDownloadNotification
import app.files2.FileInfo

internal class FileDownloadNotifier constructor(
    private val fileInfo: FileInfo,
    private val extras: Bundle?,
    private val title: String?,
    private val contentText: String,
    private val fileSharingNotificationListener: FileNotificationHandler) {

    /**
     * The handler receives the notification before it is returned, and both get the same instance.
     */
    fun createNotification(context: Context): FileSharingNotification {
        val notification = FileDownloadNotification(context, title, contentText, extras, fileInfo.id, fileInfo.fileUrl, fileInfo.sender)
        fileSharingNotificationListener.handleNotification(fileInfo, NotificationType.DOWNLOADING_FILE, notification)
        return notification
    }
}
