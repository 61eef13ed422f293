/*
 * Observer for Bluetooth outputs that may adjust a detached device's state before the base class
 * removes it from the registry.
 */
package app.listener

import app.audio.routing.AudioRoutingStrategy
import app.bluetooth.BluetoothAudioOutputMonitor
import call.audio.AudioDevice

class RoutingAwareDeviceObserver(
    audioOutputDeviceMonitor: BluetoothAudioOutputMonitor,
    audioOutputDeviceRegistry: AudioOutputDeviceRegistry,
    private val routingStrategy: AudioRoutingStrategy
) : AudioOutputDeviceObserver<AudioDevice.BluetoothDevice>(audioOutputDeviceMonitor, audioOutputDeviceRegistry) {
    /**
     * An ACTIVE device is downgraded to CONNECTED only when both the routing default and the
     * registry's current item are NoneDevice; otherwise its state is kept. The device object
     * itself is mutated, then removed by identifier.
     */
    override fun onDeviceDetached(device: AudioDevice.BluetoothDevice) {
        with(device) {
            device.state = if (device.state == AudioDevice.BluetoothDevice.BluetoothState.ACTIVE &&
                routingStrategy.getDefaultDevice() is AudioDevice.NoneDevice &&
                audioOutputDeviceRegistry.getCurrentItem() is AudioDevice.NoneDevice
            ) AudioDevice.BluetoothDevice.BluetoothState.CONNECTED
            else this.state
        }

        super.onDeviceDetached(device)
    }
}
