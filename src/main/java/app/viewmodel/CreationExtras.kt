/*
 * Holds keyed values for view model creation. EmptyCreationExtras returns null for every key and
 * never reads its map.
 */
package app.viewmodel

abstract class CreationExtras {

    internal val map: MutableMap<CreationExtrasKey<*>, Any?> = mutableMapOf()

    abstract operator fun <T> get(key: CreationExtrasKey<T>): T?

    object EmptyCreationExtras : CreationExtras() {
        override fun <T> get(key: CreationExtrasKey<T>): T? = null
    }

    interface CreationExtrasKey<T>
}
