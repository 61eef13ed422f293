/*
 * Checks that DefaultFileNotificationHandler, given a FileDownloadNotifier, posts a download
 * notification through the platform NotificationManager. The notification is looked up by the hash
 * of the file id. Its title, text, file_url extra and channel are then compared with the values
 * passed in.
 */
package filedownload

import android.app.NotificationManager
import android.content.Context
import app.files.DefaultFileNotificationHandler
import app.files2.FileInfo
import com.calmevo.collaboration_suite_utils.ContextRetainer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FileDownloadNotifierTest {

    @Test
    fun defaultHandlerShowsTheDownloadNotification() {
        val app = RuntimeEnvironment.getApplication()
        ContextRetainer().create(app)
        val handler = DefaultFileNotificationHandler()
        val file = FileInfo("file-1", "report.pdf", "application/pdf", 2048, "http://127.0.0.1/files/report.pdf", "bob")

        handler.handleFile(FileDownloadNotifier(file, null, "Downloading file", "report.pdf", handler), false, false)

        val manager = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // The id is "file-1".hashCode(), so the handler is expected to key each notification by
        // the hash of its file id.
        val notification = manager.getNotification("file-1".hashCode())
        assertEquals("Downloading file", shadowOf(notification).contentTitle)
        assertEquals("report.pdf", shadowOf(notification).contentText)
        assertEquals("http://127.0.0.1/files/report.pdf", notification.extras.getString("file_url"))
        // The handler must have created exactly one channel, and it must be the one the
        // notification uses.
        assertEquals(notification.channelId, manager.notificationChannels.single().id)
    }
}
