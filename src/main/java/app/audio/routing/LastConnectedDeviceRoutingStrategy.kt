/*
 * Chooses which audio output device to route to as devices appear and disappear, keeping an
 * ordered history of devices. onDeviceSelected records the selection and appends it to
 * deviceHistory. onDeviceAdded picks a target, records it and returns it or a fallback.
 * onDeviceRemoved searches the history backwards for the most recent device that is still
 * available. All three share the history, so the order in which selections and additions are
 * reported shapes later choices.
 */
package app.audio.routing

import audio.device.AppGraph
import call.audio.AudioDevice

/**
 * @exclude
 * Routing strategy that prioritizes external devices. When an external device is removed the
 * routing will fall back to the previously used external device then, in descending priority, to
 * the device being used before the external device was connected.
 */
internal class LastConnectedDeviceRoutingStrategy(
    private val defaultAudioOutputDevice: AudioDevice,
    val deviceHistory: MutableList<AudioDevice> = mutableListOf(),
) : AudioRoutingStrategy {
    private var currentDevice: AudioDevice? = null
    /**
     * Set by onDeviceSelected; when true and the current device is a NoneDevice, onDeviceAdded
     * keeps routing to a NoneDevice.
     */
    private var userSelected: Boolean = false

    override fun getDefaultDevice(): AudioDevice = defaultAudioOutputDevice

    override fun onDeviceRemoved(
        removedAudioOutputDevice: AudioDevice,
        currentAudioOutputDevice: AudioDevice?,
        availableOutputDevices: List<AudioDevice>,
    ): AudioDevice {
        // Wired headsets and Bluetooth devices count as external; a null current device does not.
        val isExternalDevicePriority =
            removedAudioOutputDevice.isExternalDevice() && currentAudioOutputDevice.isExternalDevice()

        // If both the removed and the current device are external then select the previous
        // external device. Fall back to the previous device.
        val externalTarget =
            when {
                isExternalDevicePriority -> {
                    val filter =
                        { it: AudioDevice ->
                            it != removedAudioOutputDevice &&
                                availableOutputDevices.contains(it) &&
                                it.isExternalDevice()
                        }
                    // The latest matching history entry wins, and the first matching available
                    // device is used only if the history has none. Example: history [Speaker, BT1,
                    // Wired], Wired removed while current, available [Speaker, BT1] gives BT1.
                    deviceHistory.findLast(filter) ?: availableOutputDevices.find(filter)
                }
                else -> null
            }
        // Otherwise take the latest history entry that is available and not the removed device,
        // then the first available device, then a new NoneDevice.
        val target =
            externalTarget
                ?: deviceHistory.findLast {
                    it != removedAudioOutputDevice &&
                        availableOutputDevices.contains(it)
                }
                ?: availableOutputDevices.firstOrNull()
                ?: AudioDevice.NoneDevice()

        AppGraph.instance.logger?.let { logger ->
            logger.debug(
                2,
                message = "LastConnectedDeviceRoutingStrategy.onAudioOutputDeviceRemoved | removed device: ${
                    removedAudioOutputDevice.alias
                }, target device: ${target.alias}",
            )
        }
        return target
    }

    override fun onDeviceSelected(
        currentAudioOutputDevice: AudioDevice?,
        isUserChanged: Boolean,
        availableOutputDevices: List<AudioDevice>,
    ): AudioDevice? {
        // A selection yields no device of its own; it only updates state read by the other
        // callbacks.
        currentDevice = currentAudioOutputDevice
        userSelected = isUserChanged
        addToHistory(currentAudioOutputDevice)
        return null
    }

    override fun onDeviceAdded(
        addedAudioOutputDevice: AudioDevice,
        currentAudioOutputDevice: AudioDevice?,
        availableOutputDevices: List<AudioDevice>,
    ): AudioDevice {
        val target =
            when {
                // && binds tighter than ||, so this runs when the user chose a NoneDevice, or
                // whenever the history is a single NoneDevice and the default is a NoneDevice.
                userSelected && currentAudioOutputDevice is AudioDevice.NoneDevice ||
                    isHistoryOnlyBuiltIn() -> {
                    AudioDevice.NoneDevice()
                }
                addedAudioOutputDevice is AudioDevice.WiredHeadsetDevice -> {
                    addedAudioOutputDevice
                }
                addedAudioOutputDevice is AudioDevice.BluetoothDevice -> {
                    // If the BT device is not usable or the addition only indicated availability
                    // then keep the current device
                    if (
                        !addedAudioOutputDevice.state.isUsable ||
                            addedAudioOutputDevice.state ==
                                AudioDevice.BluetoothDevice.BluetoothState.AVAILABLE
                    ) {
                        // May be null, which sends the result to the fallback at the end of this
                        // method.
                        currentAudioOutputDevice
                    } else {
                        if (addedAudioOutputDevice.state.isAudioActive) {
                            addedAudioOutputDevice
                        } else {
                            null
                        }
                    }
                }
                // Reached only for added devices that are neither wired nor Bluetooth; yields null
                // when no available device shares the default's class.
                isFallbackRequired() -> {
                    // Route to an available device of the same type as the default device
                    availableOutputDevices.find { it::class == defaultAudioOutputDevice::class }
                }
                else -> null
            }

        addToHistory(target)

        AppGraph.instance.logger?.let { logger ->
            logger.debug(
                2,
                message = "LastConnectedDeviceRoutingStrategy.onAudioOutputDeviceAdded | added device: ${
                    addedAudioOutputDevice.identifier
                }, target device: ${
                    target?.identifier ?: addedAudioOutputDevice.identifier
                }",
            )
        }

        // A null target keeps the current device if the default appears in the history, otherwise
        // routes to the added device.
        return target ?: if (deviceHistory.contains(defaultAudioOutputDevice)) {
            currentAudioOutputDevice!!
        } else {
            addedAudioOutputDevice
        }
    }

    private fun addToHistory(device: AudioDevice?) {
        // Only consecutive repeats are skipped: adding BT1 to [Speaker, BT1] changes nothing, but
        // BT1, Speaker, BT1 keeps all three.
        if (device != null && device != deviceHistory.lastOrNull()) {
            deviceHistory.add(device)
        }
    }

    private fun isHistoryOnlyBuiltIn(): Boolean =
        deviceHistory.size == 1 &&
            deviceHistory.first() is AudioDevice.NoneDevice &&
            (defaultAudioOutputDevice is AudioDevice.NoneDevice)

    private fun AudioDevice?.isExternalDevice(): Boolean =
        this is AudioDevice.WiredHeadsetDevice ||
            this is AudioDevice.BluetoothDevice

    /**
     * True when the history is empty, holds only NoneDevices while the default is not one, or
     * holds no external device and no device of the default's class.
     */
    private fun isFallbackRequired(): Boolean {
        if (deviceHistory.isEmpty() ||
            (
                deviceHistory.none { it !is AudioDevice.NoneDevice } &&
                    defaultAudioOutputDevice !is AudioDevice.NoneDevice
            ) ||
            deviceHistory.none {
                it is AudioDevice.BluetoothDevice ||
                    it is AudioDevice.WiredHeadsetDevice ||
                    it::class == defaultAudioOutputDevice::class
            }
        ) {
            return true
        }
        return false
    }
}
