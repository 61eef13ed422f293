/*
 * Orders devices so external outputs come first: Bluetooth, then wired headset, loudspeaker,
 * earpiece and any other type, with ties broken by alias. It is installed through setSortStrategy,
 * after which each registry sort calls onListChanged on the live list.
 */
package app.listener

import audio.device.AppGraph
import call.audio.AudioDevice

class ExternalOutputFirstSortStrategy : ListListener<AudioDevice> {

    companion object

    private fun getPriority(
        audioOutputDevice: AudioDevice
    ): Int {

        val bluetooth = audioOutputDevice is AudioDevice.BluetoothDevice
        val headphone = audioOutputDevice is AudioDevice.WiredHeadsetDevice
        val speaker = audioOutputDevice is AudioDevice.LoudspeakerDevice
        val earpiece = audioOutputDevice is AudioDevice.EarpieceDevice

        // bluetooth > headphone > speaker > earpiece > others

        return when {
            bluetooth -> {
                4
            }
            headphone -> {
                3
            }
            speaker -> {
                2
            }
            earpiece -> {
                1
            }
            else -> {
                0
            }
        }
    }

    override fun onListChanged(items: MutableList<AudioDevice>) {

        AppGraph.instance.logger?.debug(2, message = "ExternalOutputFirstAudioOutputDeviceRegistrySortStrategy.sort | sorting items $items...")

        // Comparing o2 against o1 gives descending priority, and compareValues puts a null alias
        // first. Example: earpiece, Bluetooth "B", Bluetooth "A" becomes Bluetooth "A", Bluetooth
        // "B", earpiece.
        items.sortWith(
            Comparator<AudioDevice> { o1, o2 ->
                getPriority(o2).compareTo(
                    getPriority(o1)
                )
            }.thenComparator { o1, o2 ->
                compareValues(
                    o1.alias,
                    o2.alias
                )
            }
        )
    }

}
