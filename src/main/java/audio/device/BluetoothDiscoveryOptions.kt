/*
 * Immutable nearby-headset discovery flag, made by a mutable builder that defaults it to false.
 */
package audio.device

class BluetoothDiscoveryOptions private constructor(val discoverNearbyHeadsets: Boolean) {

    companion object

    internal class BluetoothDiscoveryOptionsBuilder(
        private var discoverNearbyHeadsets: Boolean = false
    ) {
        fun setDiscoverNearbyHeadsets(value: Boolean) {
            discoverNearbyHeadsets = value
        }

        fun build() = BluetoothDiscoveryOptions(discoverNearbyHeadsets)
    }
}
