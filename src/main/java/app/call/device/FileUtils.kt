/*
 * Copies the content behind a Uri into a temporary file and works out a name and an extension for
 * it. copyToTempFile asks getFileName for the temp-file prefix and getFileExtension for the
 * suffix, then streams the bytes through copyStream. Content URIs are resolved through the
 * ContentResolver, and other URIs through their path.
 */
package app.call.device

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

internal object FileUtils {

  @Throws(IOException::class)
  private fun copyStream(input: InputStream, output: OutputStream?): Long {
    val buffer = ByteArray(4096)
    var count: Long = 0
    var n: Int
    // read returns -1 at end of stream; each chunk of up to 4096 bytes is written and added to the
    // count.
    while (-1 != input.read(buffer).also { n = it }) {
      output!!.write(buffer, 0, n)
      count += n.toLong()
    }
    return count
  }

  /**
   * Content URIs map their MIME type to an extension, and other URIs take it from the path text;
   * any exception yields null.
   */
  fun getFileExtension(context: Context, uri: Uri): String? = runCatching {
    if (uri.scheme == ContentResolver.SCHEME_CONTENT)
      MimeTypeMap.getSingleton().getExtensionFromMimeType(context.contentResolver.getType(uri))
    else
      MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(File(uri.path)).toString())

  }.getOrNull()

  private fun getFileName(context: Context, uri: Uri): String {
    var fileName: String? = null
    if (uri.scheme == "content") {
      val cursor = context.contentResolver.query(uri, null, null, null, null)
      try {
        if (cursor != null && cursor.moveToFirst()) {
          fileName =
            cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME).takeIf { it >= 0 } ?: 0)
        }
      } catch (e: Exception) {
        e.printStackTrace()
      } finally {
        cursor?.close()
      }
    }
    if (fileName == null) {
      // Throws if the URI has no path. "/docs/a.png" becomes "a.png", since the text up
      // to the last separator is dropped.
      fileName = uri.path as String
      val cut = fileName.lastIndexOf(File.separator)
      if (cut != -1) {
        fileName = fileName.substring(cut + 1)
      }
    }
    return fileName
  }

  @Throws(IOException::class)
  internal fun copyToTempFile(context: Context, uri: Uri): File {
    val inPictureStream = context.contentResolver.openInputStream(uri)
    val filePrefix = getFileName(context, uri)

    val fileExtension = getFileExtension(context, uri)
    // A null extension passes a null suffix, for which createTempFile uses ".tmp"; a prefix
    // shorter than three characters makes it throw IllegalArgumentException; deleteOnExit removes
    // the file when the JVM exits normally.
    val destinationFile = File.createTempFile(filePrefix, fileExtension?.prependTo(".")).also { it.deleteOnExit() }

    var out: FileOutputStream? = null
    try {
      out = FileOutputStream(destinationFile)
    } catch (e: FileNotFoundException) {
      e.printStackTrace()
    }
    try {
      // A null input stream leaves the temp file empty; use closes the input even if copying
      // throws.
      inPictureStream?.use { copyStream(it, out) }
    } finally {
      out?.close()
    }
    return destinationFile
  }

  fun deleteFile(url: String) {
    val file = File(url)
    if (file.exists()) {
      file.delete()
    }
  }

}
