package app.support

import kotlin.reflect.KProperty

/**
 * Like kotlin.lazy, but the property may be written: setting null makes the next read run
 * [initializer] again (see [LazyCache]).
 */
fun <T> lazy(initializer: () -> T): ReadWriteValue<T> = LazyCache(initializer)

operator fun <T> ReadWriteValue<T>.getValue(thisRef: Any?, property: KProperty<*>): T = value

operator fun <T> ReadWriteValue<T>.setValue(thisRef: Any?, property: KProperty<*>, value: T) {
    this.value = value
}
