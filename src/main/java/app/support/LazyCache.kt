/*
 * Holds a value computed on first read and replaceable by assignment, using double-checked
 * locking: reads check the volatile field without locking, then recheck under the lock before
 * running the initializer.
 */
package app.support

import java.io.Serializable

internal class LazyCache<T> constructor (initializer: () -> T, lock: Any? = null) : ReadWriteValue<T>, Serializable {
    private var initializer: (() -> T)? = initializer
    @Volatile private var _value: Any? = null
    private val lock = lock ?: this

    fun isInitialized(): Boolean = _value != null

    override var value: T
        get() {
            val _v1 = _value
            if (_v1 !== null) return _v1 as T

            synchronized(lock) {
                val _v2 = _value
                // Rechecks because another thread may have stored a value while this one waited
                // for the lock.
                if (_v2 != null) return _v2.let { it as T }

                val typedValue = initializer!!()
                _value = typedValue
                return typedValue
            }
        }
        set(v) {
            synchronized(lock) {
                _value = v
            }
        }

    override fun toString(): String = if (isInitialized()) value.toString() else "Cached value is not set yet."
}
