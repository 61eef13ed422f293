/*
 * Maps a store name to its file by adding the preferences_pb extension, in DataStore's standard
 * directory.
 */
package app.datastore

import android.content.Context
import androidx.datastore.dataStoreFile
import java.io.File

fun Context.getPreferencesFile(name: String): File =
    this.dataStoreFile("$name.preferences_pb")
