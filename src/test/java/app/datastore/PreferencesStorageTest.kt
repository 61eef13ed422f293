/*
 * Checks DataStoreFactory and GlobalPrefs under Robolectric. store builds a DataStore delegate
 * with its own Job-backed IO scope. withStore gets the store from that delegate against the
 * application, runs the block within 10 s, and then cancels and joins the Job. DataStore allows
 * only one active instance per file, so the next store that opens the same file needs the first
 * one ended. The tests cover values surviving a new instance, a corrupt file replaced by the
 * corruption handler, and GlobalPrefs values read back through SharedPreferences.
 */
package app.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.preferencesOf
import androidx.datastore.preferences.core.stringPreferencesKey
import app.prefs.GlobalPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

@RunWith(RobolectricTestRunner::class)
class PreferencesStorageTest {

    private val app = RuntimeEnvironment.getApplication()
    private val countKey = intPreferencesKey("count")
    private val nameKey = stringPreferencesKey("name")

    /** Opens the store of [delegate] as a Context property would, runs [block], then closes the store. */
    private fun <T> withStore(delegate: ReadOnlyProperty<Context, DataStore<Preferences>>, job: Job, block: suspend (DataStore<Preferences>) -> T): T =
        runBlocking {
            // getValue requires a KProperty; the object delegating to ::app supplies one.
            val store = delegate.getValue(app, object : KProperty<Any> by ::app {})
            try {
                withTimeout(10_000) { block(store) }
            } finally {
                // Ends this store's scope before any later instance opens the same file, even when
                // the block fails.
                job.cancel()
                job.join()
            }
        }

    private fun store(name: String, corruptionHandler: ReplaceFileCorruptionHandler<Preferences>? = null): Pair<ReadOnlyProperty<Context, DataStore<Preferences>>, Job> {
        // Each store gets a fresh Job, so withStore ends exactly this store's scope.
        val job = Job()
        return DataStoreFactory.create(name, corruptionHandler, scope = CoroutineScope(Dispatchers.IO + job)) to job
    }

    @Test
    fun dataStoreKeepsValuesAcrossInstances() {
        val (first, firstJob) = store("settings")
        withStore(first, firstJob) { it.edit { prefs -> prefs[countKey] = 3; prefs[nameKey] = "alice" } }

        // Built with the same name, so it reads the file that the first store wrote.
        val (second, secondJob) = store("settings")
        val read = withStore(second, secondJob) { it.data.first() }

        assertEquals(3, read[countKey])
        assertEquals("alice", read[nameKey])
        // Fixes where the file lives: filesDir/datastore/<name>.preferences_pb.
        assertEquals(app.getPreferencesFile("settings").path, app.filesDir.path + "/datastore/settings.preferences_pb")
    }

    @Test
    fun corruptFileIsReplacedByTheCorruptionHandler() {
        // Plain text is not a valid preferences proto. Reading it fails, and the handler replaces
        // the contents with name set to reset.
        app.getPreferencesFile("broken").apply { parentFile!!.mkdirs() }.writeText("not a proto")
        val (delegate, job) = store("broken", ReplaceFileCorruptionHandler { preferencesOf(nameKey to "reset") })

        val read = withStore(delegate, job) { it.data.first() }

        assertEquals("reset", read[nameKey])
    }

    @Test
    fun globalPrefsKeepValuesAcrossInstances() {
        // init returns the object that putString is called on; the later calls go through
        // GlobalPrefs itself.
        GlobalPrefs.init(app, "global").putString("user", "alice")
        GlobalPrefs.putStringSet("rooms", setOf("a", "b"))

        // A plain SharedPreferences with the name passed to init sees what GlobalPrefs wrote.
        val reopened = app.getSharedPreferences("global", Context.MODE_PRIVATE)
        assertEquals("alice", reopened.getString("user", null))
        assertEquals("alice", GlobalPrefs.init(app, "global")["user", ""])
        assertEquals(setOf("a", "b"), GlobalPrefs["rooms", emptySet<String>()])
        // The indexed getter takes a default: the absent key missing yields 7.
        assertEquals(7, GlobalPrefs["missing", 7])
    }
}
