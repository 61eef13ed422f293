package audio.device

import audio.device.BluetoothDiscoveryOptions.BluetoothDiscoveryOptionsBuilder

/**
 * The class [AudioOutputOptions] contains information of available possible audio output devices.
 *
 * @param earpiece if true earpiece is enabled as audio output
 * @param loudspeaker if true loudspeaker is enabled as audio output
 * @param wiredHeadset if true wired headset is enabled as audio output
 * @param bluetoothHeadsetDiscoveryOptions if provided bluetooth connected headset is enabled as audio output
 */
class AudioOutputOptions private constructor(
    private val earpiece: Boolean,
    private val loudspeaker: Boolean,
    private val wiredHeadset: Boolean,
    val bluetoothHeadsetDiscoveryOptions: BluetoothDiscoveryOptions?
) {

    /**
     * Is earpiece activated
     */
    val isEarpiece: Boolean
        get() = earpiece

    /**
     * Is loudspeaker activated
     */
    val isLoudspeaker: Boolean
        get() = loudspeaker

    /**
     * Is wiredHeadset activated
     */
    val isWiredHeadset: Boolean
        get() = wiredHeadset

    /**
     * Every output defaults to false. A null Bluetooth block means Bluetooth output is not
     * enabled.
     */
    internal class AudioOutputOptionsBuilder(
        private var earpiece: Boolean = false,
        private var loudspeaker: Boolean = false,
        private var wiredHeadset: Boolean = false,
        private var bluetoothHeadsetDiscoveryOptions: ((BluetoothDiscoveryOptionsBuilder) -> Unit)? = null
    ) {
        fun setEarpiece(value: Boolean) {
            earpiece = value
        }

        fun setLoudspeaker(value: Boolean) {
            loudspeaker = value
        }

        fun setWiredHeadset(value: Boolean) {
            wiredHeadset = value
        }

        /**
         * The block is only stored here. It runs at build time, and passing null disables
         * Bluetooth again.
         */
        fun setBluetoothHeadsetDiscoveryOptions(value: ((BluetoothDiscoveryOptionsBuilder) -> Unit)?) {
            bluetoothHeadsetDiscoveryOptions = value
        }

        fun build(): AudioOutputOptions {
            // Each build call makes a fresh BluetoothDiscoveryOptionsBuilder and runs the block on
            // it. Discovery therefore starts from false every time, and the block may run more
            // than once.
            val bluetoothHeadsetDiscoveryOptions =
                bluetoothHeadsetDiscoveryOptions?.let { options ->
                    BluetoothDiscoveryOptionsBuilder()
                        .also(options)
                        .build()
                }

            return AudioOutputOptions(earpiece, loudspeaker, wiredHeadset, bluetoothHeadsetDiscoveryOptions)
        }
    }
}
