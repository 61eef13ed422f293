/*
 * Maps values to keys by object identity, holding keys only weakly so entries are dropped once
 * their key is garbage collected. Each key is wrapped in a WeakKey registered with a shared
 * reference queue, which most operations drain first to purge entries of collected keys. Lookups
 * wrap the argument in a fresh WeakKey that matches a stored one by identity hash and reference
 * equality.
 */
package app.support

import java.lang.ref.ReferenceQueue
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.HashMap
import java.util.HashSet

class WeakIdentityMap<K,V> : MutableMap<K,V> {

    // REFERENCE QUEUE
    private val  queue = ReferenceQueue<K>()

    // STORAGE
    private val backingStore = HashMap<WeakKey,V>()

    // WEAK KEY
    inner class WeakKey(key: K): WeakReference<K>(key, queue){
        // The hash is fixed at construction so a queued key can still be found in the backing map
        // after its referent is cleared.
        private val identityHash: Int = System.identityHashCode(key)
        override fun hashCode(): Int { return this.identityHash }
        override fun equals(other: Any?): Boolean {
            if(this === other) return true
            if(other !is WeakIdentityMap<*, *>.WeakKey) return false

            // Matches only keys pointing at the same object; once cleared, a key matches only
            // itself through the check above.
            return this.get() === other.get()
        }
    }

    // ENTRY
    class Entry<K,V>(override val key: K, override val value: V): MutableMap.MutableEntry<K, V> {
        override fun setValue(newValue: V) = throw UnsupportedOperationException()
    }

    @Synchronized private fun expungeStaleEntries() {
        while(true) {
            val key = queue.poll() ?: break
            // The queue yields the very WeakKey instances stored in the map, so removal finds them
            // by reference.
            backingStore.remove(key as WeakIdentityMap<K, V>.WeakKey)
        }
    }

    override val entries: MutableSet<MutableMap.MutableEntry<K, V>>
        get() {
            expungeStaleEntries()

            val toReturn = HashSet<MutableMap.MutableEntry<K, V>>()

            backingStore.entries.forEach {
                val key = it.key
                val value = it.value

                // Builds a snapshot whose entries reject setValue, so the map cannot be changed
                // through it.
                toReturn.add(Entry(key.get()!!, value))
            }

            return Collections.unmodifiableSet(toReturn)
        }

    override val keys: MutableSet<K>
        get() {
            expungeStaleEntries()

            val toReturn = HashSet<K>()
            backingStore.keys.forEach { key -> toReturn.add(key.get()!!) }
            return Collections.unmodifiableSet(toReturn)
        }

    override val size: Int
        get() { expungeStaleEntries(); return backingStore.size }

    override val values: MutableCollection<V>
        get() { expungeStaleEntries(); return backingStore.values }

    override fun equals(other: Any?): Boolean {
        if(other !is WeakIdentityMap<*,*>) return false
        return this.backingStore == other.backingStore
    }

    override fun hashCode(): Int {
        expungeStaleEntries()
        return backingStore.hashCode()
    }

    override fun containsKey(key: K): Boolean {
        expungeStaleEntries()
        return backingStore.containsKey( WeakKey(key) )
    }

    override fun containsValue(value: V): Boolean {
        expungeStaleEntries()
        return backingStore.containsValue(value)
    }

    override fun isEmpty(): Boolean {
        expungeStaleEntries()
        return backingStore.isEmpty()
    }

    override fun clear() {
        // Clearing first means the drain just discards queued keys that no longer have entries.
        backingStore.clear()
        expungeStaleEntries()
    }

    override fun get(key: K): V?  {
        expungeStaleEntries()
        return backingStore[ WeakKey(key) ]
    }

    override fun put(key: K, value: V): V?  {
        expungeStaleEntries()
        return backingStore.put(WeakKey(key), value)
    }

    override fun putAll(from: Map<out K, V>)  {
        throw UnsupportedOperationException()
    }

    override fun remove(key: K): V?
    {
        expungeStaleEntries()
        return backingStore.remove(WeakKey(key!!))
    }
}
