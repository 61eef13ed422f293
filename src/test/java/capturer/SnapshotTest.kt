/*
 * Publishes a CameraCapturer and installs a SnapshotListener whose onSnapshotReady compresses the
 * full snapshot to a JPEG in a temporary folder. It then idles the main looper until the success
 * callback hands over the saved File or an error arrives, for at most 30 s. Finally it checks that
 * no error was reported, that the file starts with the JPEG start-of-image marker FF D8, and that
 * ImageIO decodes it at the capturer's quality width and height.
 */
package capturer

import android.os.Looper
import app.camera2.CameraCapturer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import publication.api.PublisherState
import publisher.PublishingRoom
import videocapture.SnapshotListener
import videocapture.SnapshotSource
import java.io.File
import javax.imageio.ImageIO

/**
 * A snapshot of the published camera: the next frame comes back as a snapshot and is saved as a
 * JPEG file of the frame's size.
 */
@RunWith(RobolectricTestRunner::class)
class SnapshotTest {

    @get:Rule
    val folder = TemporaryFolder()

    private val room = PublishingRoom()

    @Before
    fun setUp() = room.start()

    @After
    fun tearDown() = room.stop()

    @Test
    fun frameIsSavedAsJpeg() {
        val camera = CameraCapturer(RuntimeEnvironment.getApplication())
        room.publishCamera(camera = camera)
        assertEquals(PublisherState.PUBLISHING, room.nextState())
        assertEquals(PublisherState.PUBLISHED, room.nextState())

        var snapshot: SnapshotSource? = null
        var saved: File? = null
        var error: String? = null
        // The test never creates the snapshots subdirectory inside the fresh TemporaryFolder, so
        // the save must succeed without it existing beforehand.
        val path = File(folder.root, "snapshots/local.jpg").path
        camera.setCallback(object : SnapshotListener {
            override fun onSnapshotReady(snapshot: SnapshotSource) {
                snapshot.compressFullToFile(path, { saved = it }, { error = it })
            }
            // A call to onSnapshotSaved counts as an error, because the test expects the file only
            // through the compressFullToFile success callback.
            override fun onSnapshotSaved(path: String) { error = path }
        })
        val deadline = System.currentTimeMillis() + 30_000
        while (saved == null && error == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(null, error)
        // saved is null only if the deadline passed with no callback, and then !! fails the test.
        val bytes = saved!!.readBytes()
        assertEquals(listOf(0xFF, 0xD8), bytes.take(2).map { it.toInt() and 0xFF })
        val image = ImageIO.read(saved)
        assertEquals(camera.quality.width to camera.quality.height, image.width to image.height)
    }
}
