package app.rtc

import app.config.Stream
import java.util.concurrent.TimeUnit
import org.webrtc.MediaStream
import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import org.webrtc.VideoTrack

/**
 * Class to measure the frame rate of a video stream
 *
 * @property callback The callback notifying the new video frame props calculated
 * @constructor Create a new instance of [FrameRateMeter]
 */
class FrameRateMeter(private val callback: (width: Int, height: Int, fps: Int) -> Unit) {

    // region measurement state
    private var startTimeNs: Long? = null
    private var lastTimestampNs: Long? = null
    private var fps = 0L
    private var frameWidth = 0
    private var frameHeight = 0
    private var frameTimestamps: HashSet<Long> = HashSet()
    // endregion

    // region private data
    private val sink = VideoSink { onFrame(it) }
    private var running = false
    // endregion

    // region private methods
    private fun onFrame(frame: VideoFrame) {
        // Wall-clock milliseconds go into a set, so two frames in the same millisecond count once.
        // Entries from the last 5 s divided by 5 give fps, e.g. 148 entries give 29.
        frameTimestamps.add(System.currentTimeMillis())
        frameTimestamps.removeAll(StaleTimestampFilter)
        var fps = (frameTimestamps.size / 5).toLong()
        if (startTimeNs == null) startTimeNs = System.nanoTime()
        // For the first 5 s after the first frame, fps comes from the gap between consecutive
        // frame timestamps instead. A 33,333,333 ns gap gives 30; the first frame counts a 1 s gap.
        if (System.nanoTime() - startTimeNs!! < TimeUnit.SECONDS.toNanos(5)) {
            fps = TimeUnit.SECONDS.toNanos(1) / (frame.timestampNs - (lastTimestampNs
                ?: (frame.timestampNs - TimeUnit.SECONDS.toNanos(1))))
            lastTimestampNs = frame.timestampNs
        }
        // The callback fires only when fps or the rotated size changes.
        if (this.fps != fps || frameHeight != frame.rotatedHeight || frameWidth != frame.rotatedWidth) {
            this.fps = fps
            this.frameHeight = frame.rotatedHeight
            this.frameWidth = frame.rotatedWidth
            callback(frame.rotatedWidth, frame.rotatedHeight, fps.toInt())
        }
    }
    // endregion

    // region public methods
    /**
     * Start measuring the video frame props of an input [Stream]
     *
     * @param stream The [Stream] to start the measures from
     */
    fun start(stream: Stream) {
        // A second start is ignored. Only the first video track is measured.
        if (running) return
        running = true
        stream.mediaStream?.videoTracks?.firstOrNull()?.addSink(sink)
    }

    /**
     * Stop measuring the video frame props of an input [Stream]
     *
     * @param stream The [Stream] to stop the measures of
     */
    fun stop(stream: Stream) {
        // State is reset even when not running, so the next start opens a fresh 5 s window.
        if (running) stream.mediaStream?.videoTracks?.firstOrNull()?.removeSink(sink)
        startTimeNs = null
        lastTimestampNs = null
        fps = 0
        frameWidth = 0
        frameHeight = 0
        frameTimestamps.clear()
        running = false
    }
    // endregion

    /**
     * Filter to check if a timestamp is older than 5 seconds
     */
    private object StaleTimestampFilter : (Long) -> Boolean {
        override fun invoke(timestamp: Long): Boolean {
            return timestamp < System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(5)
        }
    }
}
