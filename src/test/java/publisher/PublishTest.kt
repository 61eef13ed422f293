/*
 * Publishes alice's camera through PublishingRoom and checks the order of states: PUBLISHING then
 * PUBLISHED. The backend must then list the stream. After unpublish, the states must run
 * UN_PUBLISHING then UN_PUBLISHED, and the backend must drop the stream.
 */
package publisher

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import publication.api.PublisherState

/**
 * Publishing the camera: the publish request goes through the room signalling, the publisher goes
 * PUBLISHING then PUBLISHED when the room announces its stream, and unpublishing removes it.
 */
@RunWith(RobolectricTestRunner::class)
class PublishTest {

    private val room = PublishingRoom()

    @Before
    fun setUp() = room.start()

    @After
    fun tearDown() = room.stop()

    @Test
    fun cameraIsPublishedAndReachesTheSubscriber() {
        room.publishCamera()
        assertEquals(PublisherState.PUBLISHING, room.nextState())
        assertEquals(PublisherState.PUBLISHED, room.nextState())

        val streamId = room.publisher.stream.streamId
        assertTrue(streamId in room.backend.rooms.streamsOf(PublishingRoom.ROOM))

        room.publisher.unpublish()
        assertEquals(PublisherState.UN_PUBLISHING, room.nextState())
        assertEquals(PublisherState.UN_PUBLISHED, room.nextState())
        // The backend may still list the stream once UN_PUBLISHED is reported, so it is polled
        // every 50 ms for up to 30 seconds before the final check.
        val deadline = System.currentTimeMillis() + 30_000
        while (streamId in room.backend.rooms.streamsOf(PublishingRoom.ROOM) && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertFalse(streamId in room.backend.rooms.streamsOf(PublishingRoom.ROOM))
    }
}
