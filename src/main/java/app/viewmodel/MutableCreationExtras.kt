/*
 * Holds extras that can be changed. The constructor copies the entries of the given extras into
 * this map, and set adds a value or replaces the one already stored for a key.
 */
package app.viewmodel

class MutableCreationExtras(initialExtras: CreationExtras = EmptyCreationExtras) : CreationExtras() {

    init {
        map.putAll(initialExtras.map)
    }

    public override operator fun <T> get(key: CreationExtrasKey<T>): T? {
        @Suppress("UNCHECKED_CAST") // unchecked cast from Any? to T
        return map[key] as T?
    }

    public operator fun <T> set(key: CreationExtrasKey<T>, t: T) {
        map[key] = t
    }
}
