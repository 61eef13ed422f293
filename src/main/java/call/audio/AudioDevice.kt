package call.audio

import java.util.UUID

/**
 * Equality follows identifier, so two separate EarpieceDevice() instances compare equal.
 */
sealed class AudioDevice(
        val identifier: String
) {
    var alias: String? = null

    class NoneDevice : AudioDevice("none")
    class EarpieceDevice : AudioDevice("earpiece")
    class LoudspeakerDevice : AudioDevice("loudspeaker")
    class WiredHeadsetDevice : AudioDevice("wired_headset")
    /**
     * Each BluetoothDevice built without an identifier gets a fresh random one, so two such
     * instances never share an identifier.
     */
    class BluetoothDevice(identifier: String = UUID.randomUUID().toString()) : AudioDevice(identifier) {
        enum class BluetoothState {
            FAILED,
            DISCONNECTED,
            AVAILABLE,        // A device is available, but it is not connected
            DEACTIVATING,     // In the process of deactivating
            CONNECTING,       // In the process of connecting
            CONNECTED,        // Connected, but it is not active
            ACTIVATING,       // In the process of activating
            ACTIVE,           // Connected and active
            CONNECTING_AUDIO, // In the process of activating the audio
            PLAYING_AUDIO;

            /**
             * True for AVAILABLE, CONNECTING, CONNECTED, ACTIVATING, ACTIVE, CONNECTING_AUDIO and
             * PLAYING_AUDIO.
             */
            val isUsable: Boolean get() = this != DISCONNECTED && this != DEACTIVATING && this != FAILED

            val isAudioActive: Boolean get() = this == ACTIVE || this == CONNECTING_AUDIO || this == PLAYING_AUDIO
        }

        var deviceName: String? = null
        /**
         * The hardware address of the Bluetooth device, when known.
         */
        var hardwareName: String? = null
        val address: String? get() = hardwareName
        var signalLevel: Int? = null
        var state: BluetoothState = BluetoothState.DISCONNECTED
        /**
         * deviceName and alias are ignored, so a rename alone does not make two instances unequal.
         */
        override fun equals(other: Any?): Boolean {
            if (other !is BluetoothDevice) return false
            return identifier == other.identifier && state == other.state && signalLevel == other.signalLevel
        }

        // True when other is the same device with a different signal level or state
        fun differsFrom(other: BluetoothDevice): Boolean {
            // Always false for two different identifiers, even when every other field differs.
            return identifier == other.identifier && (signalLevel != other.signalLevel || state != other.state)
        }

        // Only the fields equals compares, so equal devices share a hash code.
        override fun hashCode(): Int {
            var result = identifier.hashCode()
            result = 31 * result + state.hashCode()
            result = 31 * result + (signalLevel ?: 0)
            return result
        }
    }

    override fun equals(other: Any?): Boolean {
        if (other !is AudioDevice) return false
        return identifier == other.identifier
    }

    override fun hashCode(): Int {
        return identifier.hashCode()
    }

}
