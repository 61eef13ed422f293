/*
 * Defines an observer registry whose queries hand their answers to callbacks instead of returning
 * them.
 */
package observer

interface ObserverApi<T> {
    fun add(observer: T)
    fun clear()
    fun contains(observer: T, result: (Boolean) -> Unit)
    fun getObservers(result: (List<T>) -> Unit)
    fun remove(observer: T)
    fun forEachObserver(item: (T) -> Unit)
    fun count(result: (Int) -> Unit)
}
