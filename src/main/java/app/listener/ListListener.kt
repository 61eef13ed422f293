package app.listener

/**
 * Receives the complete list on every change, not single items.
 */
internal interface ListListener<in T> {
    fun onListChanged(list: List<T>)
}
