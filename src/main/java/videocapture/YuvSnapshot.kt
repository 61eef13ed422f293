/*
 * Holds one captured frame, either raw YUV data or a wrapped Bitmap, and writes it to disk as
 * JPEG. compressToFile hands the work to a single-thread executor, saveJpeg picks an encoding path
 * by what the frame holds, and both result callbacks are posted to the main looper.
 */
package videocapture

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.os.Looper
import app.media.sources.toI420Buffer
import app.media.sources.toNv21Bytes
import app.support.DelayedRunner
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.Executors

class YuvSnapshot(
    private val data: ByteArray,
    imageFormat: Int,
    val imageWidth: Int,
    val imageHeight: Int,
    val rotation: Int,
    val timestamp: Long,
    strides: IntArray?) : YuvImage(data, imageFormat, imageWidth, imageHeight, strides), SnapshotSource {

    var bitmap: Bitmap? = null
        private set

    var buffer: ByteBuffer? = null
        private set

    /**
     * The empty data array is never encoded, because saveJpeg checks for a bitmap before any YUV
     * path.
     */
    constructor(
        bitmap: Bitmap,
        timestamp: Long) : this(
        ByteArray(0),
        ImageFormat.NV21,
        bitmap.width,
        bitmap.height,
        0,
        timestamp,
        null) {
        this.bitmap = bitmap
    }

    /**
     * Created on first save; being single-threaded, it runs the saves of one snapshot in
     * submission order.
     */
    private val executor by lazy { Executors.newSingleThreadExecutor() }
    private val mainHandler by lazy { DelayedRunner(Looper.getMainLooper()) }

    override fun compressToFile(
        path: String,
        cropRect: Rect,
        quality: Int,
        onSaved: (File) -> Unit,
        onError: (String) -> Unit,
    ) {
        executor.submit {
            saveJpeg(path, this, quality, cropRect, onSaved, onError)
        }
    }

    override fun compressFullToFile(path: String, onSaved: (File) -> Unit, onError: (String) -> Unit) {
        super.compressFullToFile(path, onSaved, onError)
    }

    private fun saveJpeg(
        path: String,
        snapshot: YuvSnapshot,
        quality: Int,
        cropRect: Rect,
        onSaved: (File) -> Unit,
        onError: (String) -> Unit,
    ) {
        runCatching {
            val destination = File(path)
            destination.parentFile?.mkdirs()
            destination.createNewFile()
            val outputStream = FileOutputStream(destination)
            if (snapshot.bitmap != null) {
                // This branch ignores cropRect and writes the whole bitmap.
                snapshot.bitmap?.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
            } else if (snapshot.yuvFormat == ImageFormat.YUY2) {
                // YUY2 data is converted to I420, then to NV21 with the snapshot's rotation, and
                // the I420 buffer is released before the NV21 image is encoded.
                val i420 = toI420Buffer(snapshot)
                val nv21Data = toNv21Bytes(i420, snapshot.rotation)
                i420.release()
                YuvImage(nv21Data, ImageFormat.NV21, snapshot.imageWidth, snapshot.imageHeight, null)
                    .compressToJpeg(cropRect, quality, outputStream)
            } else {
                snapshot.compressToJpeg(cropRect, quality, outputStream)
            }
            outputStream.flush()
            outputStream.close()
            // Runs onSaved on the main thread; any exception thrown in the block posts onError
            // instead, with a fallback message when it has none.
            mainHandler.post { onSaved(destination) }
        }.onFailure { throwable ->
            mainHandler.post { onError(throwable.message ?: "Error converting YUV to bitmap") }
        }
    }

    override fun getHeight(): Int = imageHeight
    override fun getWidth(): Int = imageWidth
}
