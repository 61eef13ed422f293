/*
 * Adds a camera with id "1" and a zoom ratio range of 1 to 4 to Robolectric's CameraManager
 * shadow, publishes a CameraCapturer and waits for its first frame. To wait, it installs a
 * snapshot callback and idles the main looper in a loop. It then asks the capture controller's
 * scale controller for a zoom of 10 and expects the scale to be held at 4. Finally it switches the
 * camera through withListener and expects the scale to be 1 once the switch reports success.
 */
package capturer

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.util.Range
import app.camera.StateListener
import app.camera2.CameraCaptureController
import app.camera2.CameraCapturer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import publication.api.PublisherState
import publisher.PublishingRoom
import videocapture.SnapshotListener
import videocapture.SnapshotSource
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The published front camera zooms from 1 to 4: a zoom beyond that is held at 4, and switching to
 * the back camera returns the zoom to 1.
 */
@RunWith(RobolectricTestRunner::class)
class CameraZoomTest {

    private val room = PublishingRoom()

    @Before
    fun setUp() = room.start()

    @After
    fun tearDown() = room.stop()

    @Test
    fun zoomStaysInTheCameraRangeAndSwitchingResetsIt() {
        val app = RuntimeEnvironment.getApplication()
        val front = ShadowCameraCharacteristics.newCameraCharacteristics()
        // The upper bound of 4 set here is the value the zoom(10F) assertion below expects.
        shadowOf(front).set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, Range(1F, 4F))
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("1", front)
        val camera = CameraCapturer(app)
        room.publishCamera(camera = camera)
        assertEquals(PublisherState.PUBLISHING, room.nextState())
        assertEquals(PublisherState.PUBLISHED, room.nextState())

        // The camera is selected again on its first frame, so the zoom is asked for after a frame.
        var framed = false
        camera.setCallback(object : SnapshotListener {
            override fun onSnapshotReady(snapshot: SnapshotSource) { framed = true }
            override fun onSnapshotSaved(path: String) {}
        })
        // Polls for at most 30 s. idle() runs the tasks queued on Robolectric's main looper, so
        // work posted there can proceed, and the sleep leaves time for other threads.
        val deadline = System.currentTimeMillis() + 30_000
        while (!framed && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // framed is still false if the deadline passed, so the test fails here rather than zooming
        // before any frame.
        assertTrue(framed)
        // The cast fails with ClassCastException if controller is any other type.
        val zoom = (camera.controller as CameraCaptureController<*>).scaleController
        zoom.zoom(10F)
        assertEquals(4F, zoom.scale.value)

        val switched = LinkedBlockingQueue<Boolean>()
        camera.withListener(StateListener { _, success -> switched += success })
        // The switch must report success within 10 s, and a null from poll fails at !!.
        assertTrue(switched.poll(10, TimeUnit.SECONDS)!!)
        assertEquals(1F, zoom.scale.value)
    }
}
