/*
 * Process-wide key-value store over one private SharedPreferences file opened by name in init,
 * which must run before any read or write. Reads pass through requireInitialized, while writes
 * share one lazily created editor and each put commits synchronously. The generic get picks the
 * typed getter from the runtime type of its default value.
 */
package app.prefs

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

@SuppressLint("CommitPrefEdits")
internal object GlobalPrefs {
    /**
     * Created on the first write and reused by every later write; it stays bound to the
     * SharedPreferences present at that moment, so a later init with another name does not rebind
     * it.
     */
    private val editor by lazy { requireInitialized(sharedPreferences.edit()) }

    private lateinit var sharedPreferences: SharedPreferences

    private var initialized: Boolean = false

    /**
     * Returns [value], failing when [init] has not been called yet.
     */
    fun <T> requireInitialized(value: T): T {
        if (!initialized) throw UninitializedPropertyAccessException("GlobalSharedPreferences")
        return value
    }

    /**
     * Dispatches on the default's runtime type: get("count", 0) goes to getInt, and get("tags",
     * emptySet<String>()) goes to getStringSet. A Double or any other type throws
     * ClassCastException, and so does SharedPreferences when the stored value has a different
     * type.
     */
    inline operator fun <reified T : Any> get(key: String, defaultValue: T): T {
        try {
            return (when {
                defaultValue is String -> this.getString(key, defaultValue)
                defaultValue is Int -> this.getInt(key, defaultValue)
                defaultValue is Long -> this.getLong(key, defaultValue)
                defaultValue is Boolean -> this.getBoolean(key, defaultValue)
                defaultValue is Float -> this.getFloat(key, defaultValue)
                defaultValue is Set<*> -> this.getStringSet(key, defaultValue as Set<String>)
                else -> throw ClassCastException(
                    "GlobalSharedPreferences Only support SharedPreferences types\n type ${defaultValue::class}"
                )
            } as T)
        } catch (cce: ClassCastException) {
            // Either kind of ClassCastException is rethrown as a plain Throwable that names the
            // key and the default value.
            throw Throwable(
                """
                    Exception while performing get from shared preferences
                    key: $key
                    default value: $defaultValue
                    exception: ${cce.message}
                    ${cce.stackTrace}
                """.trimIndent()
            )
        }
    }

    fun getInt(key: String, defaultValue: Int): Int =
        requireInitialized(sharedPreferences.getInt(key, defaultValue))

    fun getLong(key: String, defaultValue: Long): Long =
        requireInitialized(sharedPreferences.getLong(key, defaultValue))

    fun getBoolean(key: String, defaultValue: Boolean): Boolean =
        requireInitialized(sharedPreferences.getBoolean(key, defaultValue))

    fun getFloat(key: String, defaultValue: Float): Float =
        requireInitialized(sharedPreferences.getFloat(key, defaultValue))

    fun getString(key: String, defaultValue: String): String =
        requireInitialized(sharedPreferences.getString(key, defaultValue)!!)

    fun getStringSet(
        key: String,
        defaultValue: Set<String>
    ): MutableSet<String>? = requireInitialized(sharedPreferences.getStringSet(key, defaultValue))

    fun clearAll() {
        // Does nothing before init instead of throwing.
        if (initialized) editor.clear().commit()
    }

    fun apply() {
        editor.apply()
    }

    fun putString(key: String, value: String) {
        editor.putString(key, value).commit()
    }

    /**
     * Sets the flag that every read checks, and returns the object so calls can chain.
     */
    fun init(application: Context, sharedPreferencesName: String): GlobalPrefs {
        sharedPreferences = application.getSharedPreferences(
            sharedPreferencesName,
            Context.MODE_PRIVATE
        )
        initialized = true
        return this
    }

    fun putStringSet(
        key: String,
        value: Set<String>
    ): GlobalPrefs {
        editor.putStringSet(key, value).commit()
        return this
    }
}
