package screen

import android.content.Intent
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
import screen.capture.ScreenCapturer

/**
 * Sharing the screen: a media-projection capturer is published as a screen stream into the room.
 * (Nothing in the build unpublishes it when the capture stops: that is left to the call's screen
 * share, which waits in pending/.)
 */
@RunWith(RobolectricTestRunner::class)
class ScreenShareTest {

    private val room = PublishingRoom()

    @Before
    fun setUp() = room.start()

    @After
    fun tearDown() = room.stop()

    @Test
    fun screenIsPublished() {
        val screen = ScreenCapturer(RuntimeEnvironment.getApplication(), Intent())
        room.publishCamera(camera = screen)
        assertEquals(PublisherState.PUBLISHING, room.nextState())
        assertEquals(PublisherState.PUBLISHED, room.nextState())
        assertTrue(room.publisher.stream.broadcast)
        assertTrue(room.publisher.stream.streamId in room.backend.rooms.streamsOf(PublishingRoom.ROOM))
    }
}
