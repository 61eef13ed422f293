package app.support

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Backs a property with one value per receiver, so extension properties can keep state. The first
 * read on a receiver stores [initializer]'s result for it. Receivers are held weakly and matched by
 * identity, so a receiver's value goes away with it.
 */
class CachedPropertyDelegate<R : Any, T>(private val initializer: (R) -> T) : ReadWriteProperty<R, T> {

    private val values = WeakIdentityMap<R, T>()

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: R, property: KProperty<*>): T = synchronized(values) {
        // containsKey, because a stored null is a value too.
        if (values.containsKey(thisRef)) values[thisRef] as T
        else initializer(thisRef).also { values[thisRef] = it }
    }

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) {
        synchronized(values) { values[thisRef] = value }
    }
}
