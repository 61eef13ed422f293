package app.listener

/**
 * Receives the complete list on every change, not single items. The list may be reordered in
 * place.
 */
interface ListListener<T> {
    fun onListChanged(list: MutableList<T>)
}
