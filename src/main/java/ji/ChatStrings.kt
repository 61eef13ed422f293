package ji

import resources.R

/**
 * Parts of a Bluetooth audio route's subtitle.
 */
object ChatStrings {
    const val ki_commonAudioRouteBluetoothConnected = R.string.audio_route_bluetooth_connected

    /** Battery word and level, e.g. "battery 80%". */
    const val ki_commonAudioRouteBluetoothBatteryLevel = R.string.audio_route_bluetooth_battery_level
    const val ki_commonAudioRouteBluetoothBasicTextBattery = R.string.audio_route_bluetooth_battery_text

    /** Activating text when it follows other parts. */
    const val ki_commonAudioRouteBluetoothActivating = R.string.audio_route_bluetooth_activating
    const val ki_commonAudioRouteBluetoothBasicTextActivating = R.string.audio_route_bluetooth_activating_text

    /** Connected, battery and activating parts joined. */
    const val ki_commonAudioRouteBluetoothBasicText = R.string.audio_route_bluetooth_status
}
