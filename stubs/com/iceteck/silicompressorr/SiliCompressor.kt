package com.iceteck.silicompressorr

// Stand-in for SiliCompressor (com.iceteck.silicompressorr), which the registry doesn't serve:
// only the members MediaCompressionTask calls. Images are scaled and re-encoded with Android's
// Bitmap as the library does; video re-encoding needs the library's MediaCodec pipeline, so a
// video is reported as not compressible here.

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class SiliCompressor private constructor(private val context: Context) {

    /**
     * Scales the image at [imagePath] to fit 816×612 (keeping its aspect ratio, never enlarging)
     * and writes it as a JPEG at quality 80 into the folder [destination].
     *
     * @return the path of the compressed image
     */
    fun compress(imagePath: String, destination: File): String {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(imagePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IOException("Not an image: $imagePath")

        val scale = minOf(1f, MAX_WIDTH / bounds.outWidth, MAX_HEIGHT / bounds.outHeight)
        val width = maxOf(1, (bounds.outWidth * scale).toInt())
        val height = maxOf(1, (bounds.outHeight * scale).toInt())

        // Decodes at the largest power-of-two reduction that still covers the target size.
        var sampleSize = 1
        while (bounds.outWidth / (sampleSize * 2) >= width && bounds.outHeight / (sampleSize * 2) >= height) sampleSize *= 2
        val decoded = BitmapFactory.decodeFile(imagePath, BitmapFactory.Options().apply { inSampleSize = sampleSize })
            ?: throw IOException("Cannot decode $imagePath")
        val scaled = Bitmap.createScaledBitmap(decoded, width, height, true)

        destination.mkdirs()
        val output = File(destination, "IMG_${System.currentTimeMillis()}.jpg")
        FileOutputStream(output).use { scaled.compress(Bitmap.CompressFormat.JPEG, QUALITY, it) }
        if (scaled !== decoded) scaled.recycle()
        decoded.recycle()
        return output.path
    }

    /**
     * Re-encoding a video needs the library's MediaCodec pipeline, which this stand-in lacks.
     *
     * @throws UnsupportedOperationException always
     */
    fun compressVideo(videoFilePath: String, destinationDir: String, outWidth: Int, outHeight: Int, bitrate: Int): String =
        throw UnsupportedOperationException("Video re-encoding is not available: $videoFilePath was left as it is")

    companion object {
        private const val MAX_WIDTH = 816f
        private const val MAX_HEIGHT = 612f
        private const val QUALITY = 80

        @JvmStatic
        fun with(context: Context): SiliCompressor = SiliCompressor(context.applicationContext)
    }
}
