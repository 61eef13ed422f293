package screen

import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
 * Sharing the screen: a media-projection capturer is published as a screen stream into the room,
 * and the end of the capture unpublishes it.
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
        val streamId = room.publisher.stream.streamId
        assertTrue(streamId in room.backend.rooms.streamsOf(PublishingRoom.ROOM))

        // The capture ends (the user or the system stops the media projection).
        screen.listener!!.onStop()
        assertEquals(PublisherState.UN_PUBLISHING, room.nextState())
        assertEquals(PublisherState.UN_PUBLISHED, room.nextState())
        val deadline = System.currentTimeMillis() + 5_000
        while (streamId in room.backend.rooms.streamsOf(PublishingRoom.ROOM) && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertFalse(streamId in room.backend.rooms.streamsOf(PublishingRoom.ROOM))
    }
}
