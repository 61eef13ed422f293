package app.notification3

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import app.files.FileSharingNotification

/**
 * Notification of a shared file being downloaded.
 *
 * @property fileId id of the shared file; one notification per file
 * @property fileUrl where the file is downloaded from
 * @property sender who shared the file
 */
class FileDownloadNotification(
    context: Context,
    title: String?,
    contentText: String,
    extras: Bundle?,
    val fileId: String,
    val fileUrl: String,
    val sender: String
) : FileSharingNotification(context, title, contentText, extras) {

    /**
     * The file id's hash, so a later notification of the same file replaces this one.
     */
    val notificationId: Int
        get() = fileId.hashCode()

    override fun build(): Notification {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an existing id keeps the settings the user chose.
            notificationManager.createNotificationChannel(
                NotificationChannel(channelId, "Files", NotificationManager.IMPORTANCE_LOW)
            )
        }

        // The download's progress is not known here, so the bar is indeterminate until the
        // notification is replaced or dismissed.
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(smallIcon)
            .setContentTitle(title)
            .setContentText(contentText)
            .setSubText(sender)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setProgress(0, 0, true)
            .setOnlyAlertOnce(true)
            .addExtras(Bundle().apply {
                putString("file_id", fileId)
                putString("file_url", fileUrl)
                putString("sender", sender)
                extras?.let { putAll(it) }
            })
            .build()

        notificationManager.notify(notificationId, notification)
        return notification
    }
}
