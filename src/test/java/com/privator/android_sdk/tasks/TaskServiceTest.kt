/*
 * Runs TaskService under Robolectric with an intent whose action names a task class, and checks
 * the result broadcast that it sends. runTask registers a TaskResultReceiver whose listener
 * records either success or error into a local Outcome. It then starts the service and idles the
 * main looper until that broadcast arrives or 20 seconds pass. The tests cover a JPEG that
 * compresses, a file that does not exist and a class that is not a task.
 */
package com.privator.android_sdk.tasks

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Looper
import app.media.compression.MediaCompressionTask
import app.task.TaskListener
import app.task.TaskResultReceiver
import com.privator.android_sdk.tasks.taskservice.TaskService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TaskServiceTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * taskClass and data are what the broadcast reported; error stays null on success.
     */
    private class Outcome(val taskClass: String, val data: Bundle, val error: Throwable?)

    /** Starts the task service with the task named by [taskClass], as its callers do, and waits for the broadcast outcome. */
    private fun runTask(taskClass: String, fileUrl: String): Outcome {
        var outcome: Outcome? = null
        val receiver = TaskResultReceiver(object : TaskListener {
            override fun onTaskSuccess(context: Context, taskClass: String, data: Bundle) {
                outcome = Outcome(taskClass, data, null)
            }

            override fun onTaskError(context: Context, taskClass: String, data: Bundle, error: Throwable) {
                outcome = Outcome(taskClass, data, error)
            }
        })
        receiver.register(app)
        val intent = Intent(app, TaskService::class.java).setAction(taskClass)
            .putExtra("file_url", fileUrl).putExtra("task_id", "t-7")
        Robolectric.buildService(TaskService::class.java, intent).create().startCommand(0, 1)
        val deadline = System.currentTimeMillis() + 20_000
        // The broadcast reaches the receiver only while the main looper runs, so each 20 ms sleep
        // is followed by idling it. The loop stops as soon as either listener callback sets
        // outcome.
        while (outcome == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The receiver is unregistered before the missing-broadcast throw as well, so a later
        // test's receiver gets only its own broadcast.
        receiver.unregister(app)
        return outcome ?: throw AssertionError("no task broadcast")
    }

    @Test
    fun runsTheTaskNamedByItsClassAndBroadcastsItsResult() {
        // A 1600x1200 ARGB bitmap saved as a quality-100 JPEG gives the compression task a real
        // image file to read.
        val photo = File(app.filesDir, "photo.jpg").apply {
            outputStream().use { Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, it) }
        }

        val outcome = runTask(MediaCompressionTask::class.java.name, photo.path)

        assertEquals(null, outcome.error)
        assertEquals(MediaCompressionTask::class.java.name, outcome.taskClass)
        assertEquals("t-7", outcome.data.getString("task_id"))
        // media_path must name a file that exists after the task succeeds.
        assertTrue(File(outcome.data.getString("media_path")!!).exists())
    }

    @Test
    fun aFailingTaskBroadcastsItsErrorWithTheTaskData() {
        // gone.jpg is never written, so the task fails. The error broadcast still carries the
        // task_id of "t-7" from the intent.
        val outcome = runTask(MediaCompressionTask::class.java.name, File(app.filesDir, "gone.jpg").path)

        assertEquals("Media compression failed", outcome.error?.message)
        assertEquals("t-7", outcome.data.getString("task_id"))
    }

    @Test
    fun aClassThatIsNoTaskIsReportedAsAnError() {
        // String is not a task class; the service has to report it through onTaskError as an
        // IllegalArgumentException.
        val outcome = runTask(String::class.java.name, "x")

        assertTrue(outcome.error is IllegalArgumentException)
    }
}
