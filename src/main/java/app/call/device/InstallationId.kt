/*
 * Keeps a random UUID in a file named INSTALLATION under noBackupFilesDir and caches it in memory
 * after the first read. getId creates the file when it is absent, then reads it back as UTF-8;
 * because getId is synchronized, concurrent first calls in one process cannot both create the
 * file.
 */
package app.call.device

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.util.UUID

class InstallationId {
  companion object {
    private var cachedId: String? = null
    private val installationFileName: String = "INSTALLATION"

    @Throws(IOException::class)
    private fun readIdFile(installation: File): String {
      val f = RandomAccessFile(installation, "r")
      val bytes = ByteArray(f.length().toInt())
      f.readFully(bytes)
      f.close()
      return String(bytes, Charsets.UTF_8)
    }

    @Throws(IOException::class)
    private fun writeNewId(file: File) {
      val out = FileOutputStream(file)
      val id = UUID.randomUUID().toString()
      try {
        out.use { it.write(id.toByteArray(Charsets.UTF_8)) }
      } catch (e: IOException) {
        // A partly written file is deleted, so the next getId writes a fresh id instead of reading
        // a truncated one.
        file.delete()
        throw e
      }
    }

    @Synchronized
    fun getId(context: Context): String? {
      if (cachedId == null) {
        val installation = File(context.noBackupFilesDir, installationFileName)
        try {
          if (!installation.exists()) writeNewId(installation)
          cachedId = readIdFile(installation)
        } catch (e: Throwable) {
          // Any failure, IOException included, is rethrown unchecked and cachedId stays null, so
          // the next call tries again.
          throw RuntimeException(e)
        }
      }
      return cachedId
    }
  }
}
