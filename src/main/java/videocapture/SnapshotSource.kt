package videocapture

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.SystemClock
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * An abstraction to allow taking snapshots from different frame providers.
 *
 * It exposes common metadata and convenience methods to persist the current frame to disk.
 */
interface SnapshotSource {

    /**
     * Width of the current captured frame in pixels.
     */
    fun getWidth(): Int

    /**
     * Height of the current captured frame in pixels.
     */
    fun getHeight(): Int

    /**
     * Persists a cropped region of the current frame to local [path].
     *
     * @param path Absolute destination file path (directories will be created if required).
     * @param cropRect The region of the image to be encoded into the JPEG output.
     * @param quality A hint to the compressor, 0-100. 0 meaning compress for small size, 100 meaning compress for max quality.
     * @param onSaved Callback invoked with the saved [File] instance when the write succeeds.
     * @param onError Callback invoked with a human friendly message if persisting fails.
     */
    fun compressToFile(path: String, cropRect: Rect, quality: Int, onSaved: (File) -> Unit, onError: (String) -> Unit)

    /**
     * Persists the entire current frame to local [path] with quality 80.
     *
     * @param path Absolute destination file path (directories will be created if required).
     * @param onSaved Callback invoked with the saved [File] instance when the write succeeds.
     * @param onError Callback invoked with a human friendly message if persisting fails.
     */
    fun compressFullToFile(path: String, onSaved: (File) -> Unit, onError: (String) -> Unit) {
        // Same contract as compressToFile, with the crop covering the whole frame. For a 1280x720
        // frame that is Rect(0, 0, 1280, 720), saved at quality 80. Width and height are read at
        // call time.
        compressToFile(path, Rect(0, 0, getWidth(), getHeight()), 80, onSaved, onError)
    }

    /**
     * Factory helpers for building [SnapshotSource] instances.
     */
    companion object SnapshotSourceFactory {
        /**
         * Convenience factory to wrap an existing bitmap as a snapshot source.
         *
         * @param bitmap Bitmap that will currently hold the frame data.
         * @param timestamp Capture timestamp in nanoseconds.
         */
        fun fromBitmap(bitmap: Bitmap, timestamp: Long = TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime())): YuvSnapshot =
            YuvSnapshot(bitmap, timestamp)
    }
}
