package app.media.compression

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.webkit.MimeTypeMap
import app.call.device.FileUtils
import app.task.BackgroundTask
import com.iceteck.silicompressorr.SiliCompressor
import java.io.File

/**
 * Copies the media at file_url, compresses it and returns the new path; execute throws when the
 * result is over the size limit.
 */
internal class MediaCompressionTask : BackgroundTask() {

    /** The url of the media to compress */
    private var sourceUrl: String? = null

    /** The path of the compressed media */
    private var compressedPath: String? = null

    /** The id of the task */
    private var taskId: String? = null

    /**
     * Compress media
     *
     * @param context the application context
     * @param originPath path of the media to compress
     * @param isUploadingVideo true if uploading video, false otherwise
     * @return the compressed media file path
     */
    private fun compressMedia(context: Context, originPath: String, isUploadingVideo: Boolean): String {
        return if (isUploadingVideo) {
            // getExternalFilesDir returns null when external storage is unavailable; the !! then
            // throws and the caller keeps the uncompressed copy.
            val videoBasePath = context.applicationContext.getExternalFilesDir(Environment.DIRECTORY_MOVIES)!!.absolutePath + "/Compressed/" + File.separator
            val file = File(videoBasePath)
            // mkdir creates only this last directory; its parent comes from getExternalFilesDir.
            if (!file.exists()) file.mkdir()
            SiliCompressor.with(context).compressVideo(originPath, videoBasePath, 858, 480, 0)
        } else {
            val imageBasePath = context.applicationContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.absolutePath + "/Compressed/" + File.separator
            val file = File(imageBasePath)
            if (!file.exists()) file.mkdir()
            SiliCompressor.with(context).compress(originPath, file)
        }
    }

    private fun isWithinSizeLimit(isVideo: Boolean, path: String?): Boolean {
        // No path means the media could not even be copied.
        val compressedFile = File(path ?: return false)
        // Size in MiB: videos must stay under 64, images under 24 (25,165,824 bytes gives 24.0,
        // which is rejected).
        val length: Float = compressedFile.length() / 1024f / 1024
        return if (isVideo) length < 64 else length < 24
    }

    private fun compressInBackground(task: MediaCompressionTask, context: Context, isUploadingVideo: Boolean) {
        try {
            // Content URIs are parsed as they are; anything else is treated as a plain file path.
            val uri = if (task.sourceUrl!!.startsWith("content")) Uri.parse(task.sourceUrl)
            else Uri.fromFile(File(task.sourceUrl))
            val temporaryFile = FileUtils.copyToTempFile(context.applicationContext, uri)
            val compressedFilePath = try {
                compressMedia(context.applicationContext, temporaryFile.path, isUploadingVideo)
            } catch (ignore: Throwable) {
                temporaryFile.path
            }
            task.compressedPath = compressedFilePath
        } catch (e: Throwable) {
            // on failure the compressed path stays unset
        }
    }

    /**
     * Execute the media compression task
     *
     * @param context the context
     * @return the output data
     */
    @Throws(InterruptedException::class)
    override fun execute(context: Context): Bundle? {

        val extension = MimeTypeMap.getFileExtensionFromUrl(sourceUrl)
        val mimeTypeMap = MimeTypeMap.getSingleton()
        val mimeType = mimeTypeMap.getMimeTypeFromExtension(extension)

        // Only video/mp4 is compressed as video; every other type, and a null type for an unknown
        // extension, takes the image path.
        val isUploadingVideo = "video/mp4" == mimeType

        val task = this
        val thread = Thread {
            compressInBackground(task, context, isUploadingVideo)
        }
        thread.start()
        // Blocks until compression ends; join is what can raise InterruptedException.
        thread.join()

        if (!isWithinSizeLimit(isUploadingVideo, compressedPath)) throw Throwable("Media compression failed")

        val output = Bundle()
        output.putString("old_file_path", sourceUrl)
        output.putString("media_path", compressedPath)
        output.putString("task_id", taskId)
        return output
    }

    /**
     * Reads the task data from the intent
     *
     * @param intent the intent with the data
     */
    override fun handleIntent(intent: Intent) {
        super.handleIntent(intent)
        this.sourceUrl = intent.getStringExtra("file_url")
        this.taskId = intent.getStringExtra("task_id")
    }

    companion object
}
