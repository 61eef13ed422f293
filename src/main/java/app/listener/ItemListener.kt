package app.listener

/**
 * Receives per-item changes. Because T is contravariant, a listener of a supertype fits any
 * subtype.
 */
interface ItemListener<in T> {
    fun onAdded(item: T)

    fun onRemoved(item: T)

    fun onUpdated(item: T)

    fun onCleared(item: T)

    /**
     * The current item changed; null when there is none.
     */
    fun onCurrentChanged(item: T?)
}
