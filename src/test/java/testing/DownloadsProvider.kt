/*
 * Backs a fake Downloads collection with real files. insert creates an empty file and gives it the
 * next id. query, openFile and delete look that id up in the row map. Returned uris always use
 * MediaStore.Downloads.EXTERNAL_CONTENT_URI, whatever uri was inserted into.
 */
package testing

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Android's MediaStore Downloads collection, which Robolectric lacks: each row is a file under the
 * external storage directory at its relative_path, and inserts and deletes are notified as
 * MediaStore does. Register it for the "media" authority.
 */
class DownloadsProvider : ContentProvider() {

    private val rows = ConcurrentHashMap<Long, File>()
    /**
     * Incremented before use, so ids start at 1 and are never reused after a delete.
     */
    private val nextId = AtomicLong()

    override fun onCreate() = true

    fun fileOf(uri: Uri): File? = rows[ContentUris.parseId(uri)]

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // relative_path "Download/app" with _display_name "a.txt" gives <external
        // storage>/Download/app/a.txt. Both values are required; a null ContentValues throws.
        val file = File(Environment.getExternalStorageDirectory(), "${values!!.getAsString("relative_path")}/${values.getAsString("_display_name")}")
        file.parentFile!!.mkdirs()
        // An existing file is left as it is, so inserting the same name twice gives two ids
        // pointing at one file.
        file.createNewFile()
        val id = nextId.incrementAndGet()
        rows[id] = file
        return ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id)
            .also { context!!.contentResolver.notifyChange(it, null) }
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
        MatrixCursor(arrayOf("_id", "_display_name")).apply {
            // Projection, selection and sort are ignored: a known id yields one row, an unknown id
            // an empty cursor.
            fileOf(uri)?.let { addRow(arrayOf<Any>(ContentUris.parseId(uri), it.name)) }
        }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        // An unknown or already deleted id returns 0 and sends no change notification.
        val file = rows.remove(ContentUris.parseId(uri)) ?: return 0
        file.delete()
        context!!.contentResolver.notifyChange(uri, null)
        return 1
    }

    /**
     * An unknown id surfaces as FileNotFoundException, as a missing MediaStore row would.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(uri) ?: throw FileNotFoundException("$uri"), ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri): String? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
