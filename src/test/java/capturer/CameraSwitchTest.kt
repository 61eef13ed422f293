/*
 * Publishes a CameraCapturer into the room, waits for the PUBLISHING and then PUBLISHED states,
 * and checks that the capturer starts on the front camera. Each withListener call is then expected
 * to switch the camera once and report the new device and a success flag to the StateListener. The
 * reports go into a blocking queue, and after each switch the reported device must equal the
 * capturer's currentDevice.
 */
package capturer

import app.camera.CameraDevice
import app.camera.StateListener
import app.camera2.CameraCapturer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import publication.api.PublisherState
import publisher.PublishingRoom
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The published camera switches from the front camera to the back one and back again.
 */
@RunWith(RobolectricTestRunner::class)
class CameraSwitchTest {

    /**
     * A new room for each test instance: setUp starts it before each test and tearDown stops it
     * after.
     */
    private val room = PublishingRoom()

    @Before
    fun setUp() = room.start()

    @After
    fun tearDown() = room.stop()

    @Test
    fun switchesBetweenFrontAndBackCamera() {
        val camera = CameraCapturer(RuntimeEnvironment.getApplication())
        room.publishCamera(camera = camera)
        assertEquals(PublisherState.PUBLISHING, room.nextState())
        assertEquals(PublisherState.PUBLISHED, room.nextState())
        assertTrue(camera.currentDevice is CameraDevice.FrontCamera)

        val switched = LinkedBlockingQueue<Pair<CameraDevice, Boolean>>()
        // The same listener is registered twice below, and each registration is expected to cause
        // one switch, so each poll takes the report of one switch.
        val listener = StateListener { device, success -> switched += device to success }
        camera.withListener(listener)
        // poll returns null if nothing arrives within 10 s, and the !! then fails the test with a
        // NullPointerException.
        val back = switched.poll(10, TimeUnit.SECONDS)!!
        assertTrue(back.second && back.first is CameraDevice.BackCamera)
        assertEquals(back.first, camera.currentDevice)

        camera.withListener(listener)
        val front = switched.poll(10, TimeUnit.SECONDS)!!
        assertTrue(front.second && front.first is CameraDevice.FrontCamera)
        assertEquals(front.first, camera.currentDevice)
    }
}
