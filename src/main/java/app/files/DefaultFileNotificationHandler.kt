/*
 * Builds a download notification from the retained application context and ignores every other
 * notification request.
 */
package app.files

import filedownload.FileDownloadNotifier
import app.files2.FileInfo
import com.calmevo.collaboration_suite_utils.ContextRetainer

/** Class for handling notifications */
internal class DefaultFileNotificationHandler : FileNotificationHandler {

    override fun handleFile(file: FileDownloadNotifier, isRetryEnabled: Boolean, isCancelEnabled: Boolean) {
        // The built notification is not posted or kept here.
        file.createNotification(ContextRetainer.context).build()
    }

    /**
     * Does nothing, so notification type and style have no effect.
     */
    override fun handleNotification(
        fileInfo: FileInfo,
        notificationType: NotificationType,
        notificationStyle: NotificationStyle
    ) = Unit
}
