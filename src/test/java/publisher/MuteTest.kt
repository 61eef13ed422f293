/*
 * Publishes alice's camera and microphone through PublishingRoom while bob watches stream updates.
 * Audio is toggled through the publisher, and video through the capturer's pause and resume. After
 * each change, expect() takes bob's next StreamConfig update and checks its mute flags. It then
 * waits up to 5 seconds for the local tracks' enabled state to become the inverse of those flags.
 */
package publisher

import networking.models.StreamConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import publication.api.PublisherState
import java.util.concurrent.TimeUnit

/**
 * Muting the published microphone and turning the camera off and on: the tracks of the published
 * stream and the stream update the room relays to the other participant agree each time.
 */
@RunWith(RobolectricTestRunner::class)
class MuteTest {

    private val room = PublishingRoom()

    @Before
    fun setUp() = room.start()

    @After
    fun tearDown() = room.stop()

    @Test
    fun trackStateAndRoomUpdateAgree() {
        // Bob joins before alice publishes, so every update relayed after publishing reaches his
        // queue.
        val updates = room.watchUpdates()
        room.publishCamera(microphone = true)
        assertEquals(PublisherState.PUBLISHING, room.nextState())
        assertEquals(PublisherState.PUBLISHED, room.nextState())
        val media = room.publisher.stream.mediaStream!!

        fun expect(audioMuted: Boolean, videoMuted: Boolean) {
            val update: StreamConfig = updates.poll(10, TimeUnit.SECONDS)!!
            assertEquals(audioMuted to videoMuted, update.audioMuted to update.videoMuted)
            // Index 0 of both track lists is read, which needs an audio track; that is why the
            // camera is published with microphone = true.
            val tracks = { media.audioTracks[0].enabled() to media.videoTracks[0].enabled() }
            val deadline = System.currentTimeMillis() + 5_000
            // Track state may change after bob's update arrives, so it is polled every 20 ms
            // instead of read once.
            while (tracks() != (!audioMuted to !videoMuted) && System.currentTimeMillis() < deadline) Thread.sleep(20)
            assertEquals(!audioMuted to !videoMuted, tracks())
        }

        room.publisher.setAudioEnabled(false)
        expect(audioMuted = true, videoMuted = false)
        room.publisher.setAudioEnabled(true)
        expect(audioMuted = false, videoMuted = false)

        // Pausing with audio = false must mute only video, as the expected flags that follow show.
        room.capturer.pause { audio = false }
        expect(audioMuted = false, videoMuted = true)
        room.capturer.resume { audio = false }
        expect(audioMuted = false, videoMuted = false)
    }
}
