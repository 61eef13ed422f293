/*
 * Converts video frames between WebRTC VideoFrame buffers, packed I420 or NV21 byte arrays in
 * YuvSnapshot or YuvData, and Bitmaps. The frame-to-bytes paths call toI420 and then copy plane by
 * plane using each plane's stride, and toNv21Bytes rotates through frameRotateIndex. Bitmaps are
 * uploaded to a GL texture and converted by one shared YuvConverter. Those calls therefore need a
 * current GL context and must not overlap, because the texture-name slot is shared too.
 * deliverFrame picks a path, passes the frame to a callback, then releases it.
 */
package app.media.sources

import android.graphics.Bitmap
import android.graphics.Matrix
import android.opengl.GLES20
import android.opengl.GLUtils
import android.os.Handler
import android.os.SystemClock
import app.support.getValue
import app.support.lazy as resettableLazy
import app.support.setValue
import java.nio.ByteBuffer
import org.webrtc.JavaI420Buffer
import org.webrtc.JniCommon
import org.webrtc.NV21Buffer
import org.webrtc.TextureBufferImpl
import org.webrtc.VideoFrame
import org.webrtc.VideoFrame.I420Buffer
import org.webrtc.YuvConverter
import t7.YuvData
import videocapture.YuvSnapshot

/*
 * 视频帧格式互转工具
 * 支持 VideoFrame、YuvSnapshot、YuvData、Bitmap 之间的转换
 */

private var yuvConverter: YuvConverter? by resettableLazy { YuvConverter() }

/**
 * Used as the texture transform; it flips rows vertically by scaling y by -1.
 */
private val flipMatrix by lazy {
    Matrix().apply { postScale(1f, -1f) }    // 上下翻转
}

private val textureIdHolder by lazy { IntArray(1) }


/**
 * 帧旋转处理：计算旋转后像素在源平面中的下标
 */
private fun frameRotateIndex(
    frame: I420Buffer,
    rotation: Int,
    row: Int,
    rowIndex: Int,
    offset: Boolean,
    stride: Int
): Int {
    val width = if (offset) frame.width / 2 else frame.width
    val height = if (offset) frame.height / 2 else frame.height
    val clampedRow = height - row - 1
    val clampedRowIndex = width - rowIndex - 1

    // Rotation 0 reads (row, col) as is, 90 mirrors the row, 180 mirrors both, and 270 mirrors the
    // column. For example, with 4x2 luma, stride 4 and rotation 180, row 0 col 0 reads 4*1 + 3 =
    // 7.
    return stride * (if (rotation % 270 == 0) row else clampedRow) +
        (if (rotation >= 180) clampedRowIndex else rowIndex)
}


/**
 * 将 VideoFrame 转换为 NV21 格式
 */
fun toFrameData(frame: VideoFrame): YuvSnapshot? {
    val i420 = frame.buffer.toI420()
    if (i420 != null) {
        // toNv21Bytes copies into a new array, so the I420 reference can be released right after.
        val nv21 = toNv21Bytes(i420, frame.rotation)
        i420.release()
        return YuvSnapshot(
            data = nv21,
            imageFormat = 17,  // ImageFormat.NV21,
            imageWidth = frame.rotatedWidth,
            imageHeight = frame.rotatedHeight,
            rotation = frame.rotation,
            timestamp = frame.timestampNs,
            null
        )
    }
    return null
}

/**
 * 将 YuvSnapshot 转换为 JavaI420Buffer
 */
fun toI420Buffer(videoFrame: YuvSnapshot): JavaI420Buffer {
    return toI420Buffer(videoFrame, null)
}

private fun toI420Buffer(videoFrame: YuvSnapshot, release: (() -> Unit)?): JavaI420Buffer {
    // Expects yuvData as packed I420: Y with stride width, then U and V with stride width/2. The
    // native copy is freed by the release callback below.
    val byteBuffer = JniCommon.nativeAllocateByteBuffer(videoFrame.yuvData.size)
    byteBuffer.put(videoFrame.yuvData)

    val data: ByteBuffer
    val strideY = videoFrame.imageWidth
    val strideUV = videoFrame.imageWidth / 2

    val ySize = videoFrame.imageWidth * videoFrame.imageHeight
    // Example: 640x480 gives ySize 307200 and uvSize 76800, so U spans 307200..384000 and V spans
    // 384000..460800. Shorter data makes one of the limit calls throw.
    val uvSize = videoFrame.imageWidth * videoFrame.imageHeight / 4

    byteBuffer.position(0) // from:0
    byteBuffer.limit(ySize)
    data = byteBuffer.slice()   // slice的范围是from:0 to:ySize

    // Each position equals the previous limit, which is why position is set before the new limit.
    byteBuffer.position(ySize)
    byteBuffer.limit(ySize + uvSize)
    val dataU = byteBuffer.slice()  // slice的范围是from:ySize to:ySize + uvSize

    byteBuffer.position(ySize + uvSize)
    byteBuffer.limit(ySize + uvSize + uvSize)
    val dataV = byteBuffer.slice() // slice的范围是 from:ySize + uvSize to: ySize + uvSize + uvSize

    val buffer = JavaI420Buffer.wrap(
        videoFrame.imageWidth,
        videoFrame.imageHeight,
        data,
        strideY,
        dataU,
        strideUV,
        dataV,
        strideUV
    ) {
        // Runs when the buffer's reference count reaches zero: the caller's hook runs first, then
        // the native copy is freed.
        if (null != release) {
            release()
        }
        JniCommon.nativeFreeByteBuffer(byteBuffer)
    }

    return buffer
}

/**
 * Bitmap 转换为 VideoFrame
 */
fun bitmapToFrame(bitmap: Bitmap, handler: Handler): VideoFrame {
    return textureFromBitmap(bitmap, handler, SystemClock.elapsedRealtimeNanos())
}

/**
 * Bitmap 经纹理转换为 I420 格式的 VideoFrame
 */
fun textureFromBitmap(bitmap: Bitmap, handler: Handler, timestamp: Long?): VideoFrame {
    // Generate texture
    GLES20.glGenTextures(1, textureIdHolder, 0)
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIdHolder[0])
    GLES20.glTexParameteri(
        GLES20.GL_TEXTURE_2D,
        GLES20.GL_TEXTURE_MIN_FILTER,
        GLES20.GL_NEAREST
    )
    GLES20.glTexParameteri(
        GLES20.GL_TEXTURE_2D,
        GLES20.GL_TEXTURE_MAG_FILTER,
        GLES20.GL_NEAREST
    )
    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)

    // Create VideoFrame
    val buffer = TextureBufferImpl(
        bitmap.width,
        bitmap.height,
        VideoFrame.TextureBuffer.Type.RGB,
        textureIdHolder[0],
        flipMatrix,
        handler,
        yuvConverter,
        null
    )

    // If the resettable delegate yields null, a new converter is made and stored for later calls.
    val i420Buf =
        yuvConverter?.convert(buffer) ?: run {
            yuvConverter = YuvConverter()
            yuvConverter!!.convert(buffer)
        }
    // The I420 result is a CPU copy, so the texture buffer and the GL texture can be freed before
    // returning.
    buffer.release()

    GLES20.glDeleteTextures(1, textureIdHolder, 0)

    return VideoFrame(i420Buf, 0, timestamp!!)
}


fun deliverFrame(videoFrame: YuvSnapshot, handler: Handler, block: (VideoFrame) -> Unit) {
    if (videoFrame.bitmap == null) {
        if (videoFrame.buffer != null) {
            // A yuvFormat of 20 is copied as packed I420 into native memory; any other value wraps
            // yuvData as NV21. Both release hooks free videoFrame.buffer. When buffer is null,
            // nothing is delivered.
            val buffer = if (videoFrame.yuvFormat == 20) {
                VideoFrame(
                    toI420Buffer(videoFrame) {
                        JniCommon.nativeFreeByteBuffer(videoFrame.buffer)
                    },
                    videoFrame.rotation,
                    videoFrame.timestamp
                )
            } else {
                VideoFrame(
                    NV21Buffer(videoFrame.yuvData,
                        videoFrame.imageWidth,
                        videoFrame.imageHeight,
                        {
                            JniCommon.nativeFreeByteBuffer(videoFrame.buffer)
                        }),
                    videoFrame.rotation, videoFrame.timestamp
                )
            }
            // block runs synchronously and must retain the frame to use it later, since the frame
            // is released right after.
            block(buffer)
            buffer.release()
        }
        return
    }
    // Stamped with the current time, not videoFrame.timestamp. The bitmap is recycled before block
    // runs.
    val bimap = textureFromBitmap(videoFrame.bitmap!!, handler, SystemClock.elapsedRealtimeNanos())
    videoFrame.bitmap!!.recycle()
    block(bimap)
    bimap.release()
}

/**
 * YUV 数据转换为 NV21 字节流
 */
fun toNv21Bytes(i420: I420Buffer, rotation: Int): ByteArray {
    val array = ByteArray(i420.width * i420.height * 3 / 2)
    // Fast path: unpadded luma and no rotation allow one bulk copy of Y, then chroma is
    // interleaved V before U. A 4x2 frame writes V0, U0, V1, U1 at bytes 8 to 11.
    if (i420.strideY == i420.width && rotation == 0) {
        i420.dataY[array, 0, i420.width * i420.height]
        var offset = i420.width * i420.height

        for (row in 0 until i420.height / 2) {
            for (col in 0 until i420.width / 2) {
                array[offset++] = i420.dataV[i420.strideV * row + col]
                array[offset++] = i420.dataU[i420.strideU * row + col]
            }
        }
    } else {
        val offset = i420.width * i420.height
        val swap =
            rotation == 90 || rotation == 270
        val width = if (swap) i420.height else i420.width

        for (row in 0 until i420.height) {
            for (i in 0 until i420.width) {
                val col = if (swap) row else i
                val rowOffset = width * (if (swap) i else row)
                val rowIndex = rowOffset + col

                array[rowIndex] = i420.dataY[frameRotateIndex(
                    i420, rotation, row, i, false, i420.strideY)]
                // Only rows and columns in the top-left quarter emit a V/U pair. At row 0, i 1,
                // without swap, uvIndex is 2, filling bytes offset+2 and offset+3.
                if (i < i420.width / 2 && row < i420.height / 2) {
                    val uvIndex = (rowOffset / 2 + col) shl 1
                    array[offset + uvIndex] = i420.dataV[frameRotateIndex(
                        i420, rotation, row, i, true, i420.strideV)]
                    array[offset + uvIndex + 1] = i420.dataU[frameRotateIndex(
                        i420, rotation, row, i, true, i420.strideU)]
                }
            }
        }
    }

    return array
}

/**
 * 将 VideoFrame 转换为 YUVData
 */
fun toYuvData(frame: VideoFrame): YuvData? {
    // The reference from toI420 is released at the end; rotation is passed on, not applied.
    val buffer = frame.buffer.toI420() ?: return null

    val width = buffer.width
    val height = buffer.height
    val yPlane = buffer.dataY
    val uPlane = buffer.dataU
    val vPlane = buffer.dataV
    val yRowStride = buffer.strideY
    val uRowStride = buffer.strideU
    val vRowStride = buffer.strideV

    val frameSize = width * height
    // Chroma sizes round up so odd sizes fit: 5x3 gives 3x2 chroma and 15 + 12 = 27 bytes.
    val chromaWidth = (width + 1) / 2
    val chromaHeight = (height + 1) / 2
    val nv21 = ByteArray(frameSize + chromaWidth * 2 * chromaHeight)

    for (y in 0 until height) {
        for (x in 0 until width) {
            val rowOffset = y * width
            nv21[rowOffset + x] = yPlane.get(y * yRowStride + x)
            if (y < chromaHeight && x < chromaWidth) {
                // V takes the even byte and U the odd byte of each pair, as NV21 orders them.
                val uvIndex = frameSize + y * chromaWidth * 2 + x * 2
                nv21[uvIndex + 1] = uPlane.get(y * uRowStride + x)
                nv21[uvIndex] = vPlane.get(y * vRowStride + x)
            }
        }
    }

    buffer.release()

    return YuvData(nv21, width, height, frame.rotation)
}
