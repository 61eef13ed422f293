/*
 * Keeps audio output devices unique by identifier and re-sorted after each insertion, tracks the
 * current device, and reports every change to observers through a proxy. add first tries update,
 * which swaps an existing Bluetooth entry by removing and re-inserting it; otherwise a new entry
 * is inserted and onAdded fires. The sort strategy can be replaced and falls back to ordering by
 * alias when none is set. getItems hands out copies, so callers cannot change the stored list.
 */
package app.listener

import app.support.ExecutorProvider
import audio.device.AppGraph
import call.audio.AudioDevice
import observer.ObserverCollection
import java.lang.reflect.Proxy

class AudioOutputDeviceRegistry {

    /**
     * Null aliases sort as empty strings and so come before any named device.
     */
    class DefaultSortStrategy : ListListener<AudioDevice> {
        override fun onListChanged(items: MutableList<AudioDevice>) {
            AppGraph.instance.logger?.info(2, message = "AudioOutputDeviceRegistry.sort | sorting items with default strategy...")
            items.sortBy { it.alias ?: "" }
        }
    }

    // observers are notified through a dynamic proxy that dispatches each call to every registered observer
    private val observers: CompositeItemListener = Proxy.newProxyInstance(
        CompositeItemListener::class.java.classLoader,
        arrayOf(CompositeItemListener::class.java),
        ObserverCollection<ItemListener<AudioDevice>>(ExecutorProvider.defaultDispatcher)
    ) as CompositeItemListener
    private val items = mutableListOf<AudioDevice>()
    /**
     * Null until set or until the first sort() installs DefaultSortStrategy.
     */
    private var sortStrategy : ListListener<AudioDevice>? = null
    private var currentItem: AudioDevice? = null

    /**
     * Returns false without inserting when the identifier is already stored; a successful insert
     * re-sorts the whole list.
     */
    private fun addItem(
        audioOutputDevice: AudioDevice
    ): Boolean {
        val item = items.find { it.identifier == audioOutputDevice.identifier }

        if (item != null) {
            return false
        }

        AppGraph.instance.logger?.debug(2, message = "AudioOutputDeviceRegistry.add | adding item ${audioOutputDevice.alias}...")

        items.add(audioOutputDevice)

        sort()

        return true
    }

    private fun applyDefaultSortStrategy(){
        setSortStrategy(DefaultSortStrategy())
    }

    /**
     * If update replaced the entry, addItem finds that identifier and returns false, so only
     * onUpdated fires. If update declined but the identifier exists, as a non-Bluetooth or
     * unchanged entry, nothing happens.
     */
    fun add(
        audioOutputDevice: AudioDevice
    ) {
        if (!update(audioOutputDevice)) {
            val item = items.find { it.identifier == audioOutputDevice.identifier }
            if (item != null) {
                return
            }
        }

        if (addItem(audioOutputDevice)) {
            observers.onAdded(audioOutputDevice)
        }
    }

    fun addObserver(observer: ItemListener<AudioDevice>) {
        observers.add(observer)
    }

    fun clear() {
        AppGraph.instance.logger?.info(2, message = "AudioOutputDeviceRegistry.clear | clearing items...")

        // Iterates over a copy because removing from items while iterating it would throw
        // ConcurrentModificationException. Each removed device is reported with onCleared, and
        // currentItem is left unchanged.
        for(outputDevice in ArrayList(items)){
            items.remove(outputDevice)
            observers.forEachObserver {
                it.onCleared(outputDevice)
            }
        }
    }

    fun getCurrentItem() = currentItem

    fun getItems() = items.toList()

    fun getObservers(): CompositeItemListener {
        return observers
    }

    fun getSortStrategy(): ListListener<AudioDevice>? {
        return sortStrategy
    }

    fun remove(
        audioOutputDevice: AudioDevice
    ) {
        val item = items.find { it.identifier == audioOutputDevice.identifier }
        if (item != null) {
            AppGraph.instance.logger?.debug(2, message = "AudioOutputDeviceRegistry.remove | removing item ${audioOutputDevice.alias}...")
            items.remove(item)
            observers.onRemoved(audioOutputDevice)
        }
    }

    fun removeObserver(observer: ItemListener<AudioDevice>) {
        observers.remove(observer)
    }

    /**
     * Null is ignored and keeps the old current item. The value passes through update first, so a
     * changed Bluetooth entry is refreshed even when it is already current; observers hear of it
     * only when it is not equal to the previous item.
     */
    fun setCurrentItem(value: AudioDevice?) {
        val before = currentItem

        if(value == null){
            return
        }

        update(value)

        if(before == value){
            return
        }

        AppGraph.instance.logger?.debug(2, message = "AudioOutputDeviceRegistry.currentItem | setting current item $value...")

        // Observers are notified before currentItem is assigned, so a getCurrentItem() call from
        // inside onCurrentChanged still returns the previous item.
        observers.onCurrentChanged(value)

        currentItem = value
    }

    fun setSortStrategy(strategy: ListListener<AudioDevice>?) {
        sortStrategy = strategy
    }

    fun sort() {
        AppGraph.instance.logger?.info(2, message = "AudioOutputDeviceRegistry.sort | sorting items...")

        if(sortStrategy == null){
            applyDefaultSortStrategy()
        }

        // The null check above guarantees a strategy here; it receives the live list and sorts it
        // in place.
        sortStrategy!!.onListChanged(items)
    }

    /**
     * update existing item
     */
    fun update(
        audioOutputDevice: AudioDevice
    ): Boolean {
        // Only stored Bluetooth entries are replaced, and a Bluetooth argument that does not
        // differ from the stored one is skipped.
        val item = items.find { it.identifier == audioOutputDevice.identifier } ?: return false

        // we only update an item that is an instance of bluetooth device
        if(item !is AudioDevice.BluetoothDevice){
            return false
        }

        if(audioOutputDevice is AudioDevice.BluetoothDevice && !item.differsFrom(audioOutputDevice)){
            return false
        }

        AppGraph.instance.logger?.debug(2, message = "AudioOutputDeviceRegistry.update | updating item ${audioOutputDevice.alias}...")

        // Removing and re-adding through addItem puts the replacement at its sorted position; a
        // null signalLevel in the new value inherits the stored one.
        items.removeAt(items.indexOf(item))

        (audioOutputDevice as AudioDevice.BluetoothDevice).signalLevel = audioOutputDevice.signalLevel ?: item.signalLevel

        addItem(audioOutputDevice)

        observers.onUpdated(audioOutputDevice)

        return true
    }
}
