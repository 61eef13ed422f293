/*
 * Opens one preferences DataStore per delegate instance on first access and returns that same
 * store on every later read, whatever Context is passed. Reads check the volatile cache without
 * locking; only first callers take the lock, where the check is repeated so two threads racing on
 * first access create the store once.
 */
package app.datastore

import android.content.Context
import androidx.datastore.core.DataMigration
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.CoroutineScope
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class PreferenceDataStoreDelegate(
    private val name: String,
    private val corruptionHandler: ReplaceFileCorruptionHandler<Preferences>?,
    private val produceMigrations: (Context) -> List<DataMigration<Preferences>>,
    private val scope: CoroutineScope,
) : ReadOnlyProperty<Context, DataStore<Preferences>> {
    private val lock = Any()

    @Volatile
    private var cachedStore: DataStore<Preferences>? = null

    /**
     * Fast path: once cachedStore is set, no lock is taken.
     */
    override fun getValue(thisRef: Context, property: KProperty<*>): DataStore<Preferences> =
        cachedStore ?: synchronized(lock) {
            if (cachedStore == null) {
                // The application context is used for both migrations and the file, so the store
                // does not hold the possibly shorter-lived context passed in.
                val applicationContext = thisRef.applicationContext
                cachedStore = PreferenceDataStoreFactory.create(
                    corruptionHandler = corruptionHandler,
                    migrations = produceMigrations(applicationContext),
                    scope = scope,
                ) {
                    // DataStore calls this lambda to locate its file, named from name with the
                    // preferences_pb extension.
                    applicationContext.getPreferencesFile(name)
                }
            }
            // Non-null here: either another thread set it before the lock was taken, or the branch
            // above just did.
            cachedStore!!
        }
}
