/*
 * Robolectric shadow for YuvImage. Its nativeCompressToJpeg converts an NV21 buffer to an RGB
 * BufferedImage one pixel at a time and writes the result as a JPEG to the given stream with
 * ImageIO. Index 0 of offsets and strides locates the luma plane, and index 1 locates the
 * interleaved V/U plane. format and tempStorage are not read, and the method always returns true.
 */
package capturer

import android.graphics.YuvImage
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.awt.image.BufferedImage
import java.io.OutputStream
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam

/**
 * The platform's JPEG encoder of [YuvImage] (native code, absent on this JVM) for NV21 images,
 * written with the JVM's own JPEG writer.
 */
@Implements(YuvImage::class)
class JpegYuvImage {
    companion object {
        @JvmStatic
        @Implementation
        @Suppress("UNUSED_PARAMETER")
        fun nativeCompressToJpeg(
            yuv: ByteArray, format: Int, width: Int, height: Int, offsets: IntArray, strides: IntArray,
            quality: Int, stream: OutputStream, tempStorage: ByteArray,
        ): Boolean {
            val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
            for (y in 0 until height) for (x in 0 until width) {
                // The byte is read unsigned (and 0xFF) and lowered by 16, the video-range black
                // level.
                val luma = (yuv[offsets[0] + y * strides[0] + x].toInt() and 0xFF) - 16
                // One V/U pair serves a 2x2 block of pixels. For example, x=5 and y=3 read V at
                // offsets[1] + strides[1] + 4 and U at the byte after it.
                val chroma = offsets[1] + (y / 2) * strides[1] + (x / 2) * 2
                val v = (yuv[chroma].toInt() and 0xFF) - 128
                val u = (yuv[chroma + 1].toInt() and 0xFF) - 128
                // Truncates toward zero and then clamps to 0..255. For example, luma 235-16=219
                // with v=0 gives 1.164*219≈254.9, which becomes 254.
                fun clamp(c: Double) = c.toInt().coerceIn(0, 255)
                val r = clamp(1.164 * luma + 1.596 * v)
                val g = clamp(1.164 * luma - 0.813 * v - 0.391 * u)
                val b = clamp(1.164 * luma + 2.018 * u)
                image.setRGB(x, y, (r shl 16) or (g shl 8) or b)
            }
            val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
            val params = writer.defaultWriteParam.apply {
                compressionMode = ImageWriteParam.MODE_EXPLICIT
                // quality is taken on a 0..100 scale and mapped to ImageIO's 0..1 scale, so 90
                // becomes 0.9.
                compressionQuality = quality / 100f
            }
            ImageIO.createImageOutputStream(stream).use {
                writer.output = it
                writer.write(null, IIOImage(image, null, null), params)
            }
            // The writer is released after use has closed the image output stream.
            writer.dispose()
            return true
        }
    }
}
