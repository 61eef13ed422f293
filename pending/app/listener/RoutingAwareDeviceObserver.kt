package app.listener

import app.audio.routing.AudioRoutingStrategy
import app.bluetooth.AudioOutputMonitor
import call.audio.AudioDevice

class RoutingAwareDeviceObserver(
    audioOutputDeviceMonitor: AudioOutputMonitor,
    audioOutputDeviceRegistry: AudioOutputDeviceRegistry,
    private val routingStrategy: AudioRoutingStrategy
) : AudioOutputDeviceObserver<AudioDevice.BluetoothDevice2>(audioOutputDeviceMonitor, audioOutputDeviceRegistry) {
    /**
     * An ACTIVE device is downgraded to CONNECTED only when the routing default and the registry's
     * current item are both NoneDevice. Otherwise its state passes through unchanged.
     */
    override fun onDeviceRemoved(device: AudioDevice.BluetoothDevice2) {
        with(device) {
            device.state = if (device.state == AudioDevice.BluetoothDevice2.BluetoothState.ACTIVE &&
                routingStrategy.getDefaultDevice() is AudioDevice.NoneDevice &&
                audioOutputDeviceRegistry.getCurrentItem() is AudioDevice.NoneDevice
            ) AudioDevice.BluetoothDevice2.BluetoothState.CONNECTED
            else this.state
        }

        super.onDeviceRemoved(device)
    }
}
