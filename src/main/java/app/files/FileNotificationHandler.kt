package app.files

import filedownload.FileDownloadNotifier
import app.files2.FileInfo

/** Interface for handling notifications */
internal interface FileNotificationHandler {

    /**
     * Special handle file
     *
     * @param file the file download notifier
     * @param isRetryEnabled true if the retry option is enabled in the file download notification
     * @param isCancelEnabled true if the cancel option is enabled in the file download notification
     */
    fun handleFile(file: FileDownloadNotifier, isRetryEnabled: Boolean, isCancelEnabled: Boolean)

    /**
     * Handle a notification
     *
     * @param fileInfo info of the file to be transferred
     * @param notificationType type of the notification
     * @param notificationStyle style of the notification
     */
    fun handleNotification(
        fileInfo: FileInfo,
        notificationType: NotificationType,
        notificationStyle: NotificationStyle
    )
}
