package app.listener

/**
 * Receives per-item changes. Because T is contravariant, a listener of a supertype fits any
 * subtype.
 */
internal interface ItemListener<in T> {
    fun onAdded(item: T)

    fun onRemoved(item: T)

    fun onUpdated(item: T)

    fun onCleared(item: T)
}
