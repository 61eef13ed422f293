package app.util

import java.lang.ref.WeakReference
import java.util.concurrent.locks.ReentrantReadWriteLock

/**
 * Holds items through weak references, so entries can be collected without being removed; callers
 * must skip cleared references.
 */
open class WeakList<T> {

    fun getLock(): ReentrantReadWriteLock = lock.value

    /**
     * A fair lock, created on first use.
     */
    private val lock: Lazy<ReentrantReadWriteLock> = lazy { ReentrantReadWriteLock(true) }

    // A mutable collection of weak references to the held items
    private var references: MutableList<WeakReference<T>> = mutableListOf()

    /**
     * Add a weak reference to the given item
     */
    fun addReference(reference: T) {
        lock.value.run {
            val readlock = this.readLock()

            // A read lock cannot be upgraded, so taking the write lock while still holding read
            // holds would deadlock. The read holds are dropped first, unless this thread already
            // owns the write lock.
            val readUnlockCount = if (writeHoldCount == 0) readHoldCount else 0
            for (i in 0 until readUnlockCount) readlock.unlock() // unlock read as many times a held

            val writeLock = writeLock()
            writeLock.lock()
            try {
                references.add(WeakReference(reference))
            } finally {
                // The read holds are taken back before the write lock is released, a downgrade the
                // lock allows, so the caller leaves with its original read holds.
                for (i in 0 until readUnlockCount) readlock.lock() // relock as many times as unlocked
                writeLock.unlock()
            }
        }
    }

    fun getReferences(): List<WeakReference<T>> {
         return lock.value.readLock().run {
             lock()
             try {
                references
             } finally {
                 unlock()
             }
         }
    }

    /**
     * Remove every weak reference to the given item
     */
    fun removeReference(reference: T) {
        lock.value.run {
            val readlock = this.readLock()

            val readUnlockCount = if (writeHoldCount == 0) readHoldCount else 0
            for (i in 0 until readUnlockCount) readlock.unlock() // unlock read as many times a held

            val writeLock = writeLock()
            writeLock.lock()
            try {
                // Cleared references are kept; only live entries equal to the item are removed,
                // including duplicates.
                references.removeAll {
                    val element = it.get()
                    element?.let {
                        element == reference
                    } ?: false
                }
            } finally {
                for (i in 0 until readUnlockCount) readlock.lock() // relock as many times as unlocked
                writeLock.unlock()
            }
        }
    }

}
