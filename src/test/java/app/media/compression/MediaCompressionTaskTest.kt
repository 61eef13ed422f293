/*
 * Runs MediaCompressionTask under Robolectric's native graphics, first on a generated JPEG and
 * then on a missing file. photo writes a patterned bitmap to camera_photo.jpg at the given
 * quality. compress passes the file path and a task id through an Intent to handleIntent, then
 * calls execute, whose result must not be null.
 */
package app.media.compression

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaCompressionTaskTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun photo(width: Int, height: Int, quality: Int): File {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // Sets one pixel in every 8 by 8 block, with colours that vary by position.
        for (x in 0 until width step 8) for (y in 0 until height step 8) bitmap.setPixel(x, y, Color.rgb(x % 256, y % 256, (x * y) % 256))
        return File(app.filesDir, "camera_photo.jpg").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) } }
    }

    private fun compress(file: File) = MediaCompressionTask().run {
        handleIntent(Intent().putExtra("file_url", file.path).putExtra("task_id", "task-1"))
        execute(app)!!
    }

    @Test
    fun compressesAnImageBeforeUpload() {
        val original = photo(3264, 2448, 100)

        val output = compress(original)

        val compressed = File(output.getString("media_path")!!)
        assertNotEquals(original.path, compressed.path)
        assertEquals(original.path, output.getString("old_file_path"))
        assertEquals("task-1", output.getString("task_id"))
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(compressed.path, bounds)
        // 3264 by 2448 comes back as 816 by 612, a quarter of each side.
        assertEquals(816 to 612, bounds.outWidth to bounds.outHeight)
        assertTrue(compressed.length() < original.length())
    }

    @Test
    fun missingMediaFailsTheTask() {
        // A path with no file behind it makes the task throw with the message Media compression
        // failed.
        val error = runCatching { compress(File(app.filesDir, "gone.jpg")) }.exceptionOrNull()
        assertEquals("Media compression failed", error?.message)
    }
}
