/*
 * Builds property delegates that lazily open a preferences DataStore for a given name, with
 * optional corruption handling, migrations and coroutine scope.
 */
package app.datastore

import android.content.Context
import androidx.datastore.core.DataMigration
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlin.properties.ReadOnlyProperty
import androidx.datastore.core.DataStore

object DataStoreFactory {
    /**
     * Meant for use with by on a Context; the returned delegate creates the store on first read
     * and keeps it. Example: name "settings" gives a store backed by settings.preferences_pb.
     */
    fun create(
        name: String,
        corruptionHandler: ReplaceFileCorruptionHandler<Preferences>? = null,
        produceMigrations: (Context) -> List<DataMigration<Preferences>> = { listOf() },
        scope: CoroutineScope = createDefaultScope(),
    ): ReadOnlyProperty<Context, DataStore<Preferences>> =
        PreferenceDataStoreDelegate(name, corruptionHandler, produceMigrations, scope)

    /**
     * Each call makes a new scope; the SupervisorJob keeps one failed child coroutine from
     * cancelling the whole scope, and IO suits the store's file work.
     */
    private fun createDefaultScope() =
        CoroutineScope(Dispatchers.IO + SupervisorJob())
}
