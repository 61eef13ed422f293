/*
 * Publishes whether Bluetooth may be used as a StateFlow for observers. It is seeded from the
 * device API level and recomputed only when refresh is given a Context.
 */
package audio.device

import android.Manifest
import android.content.Context
import android.os.Build
import app.audio.hasPermission
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal object BluetoothPermissionState {

    /**
     * Starts true up to API 30 and false above it until refresh checks permissions.
     */
    private val legacyBluetoothState = MutableStateFlow(
        Build.VERSION.SDK_INT <= Build.VERSION_CODES.R
    )
    val bluetoothState: StateFlow<Boolean> = legacyBluetoothState.asStateFlow()

    // True up to API 30; above it only when the app targets above API 30 and holds both scan and connect permissions.
    fun refresh(applicationContext: Context) {
        val isLegacyBluetoothEnabled = Build.VERSION.SDK_INT > Build.VERSION_CODES.R
        // Above API 30 the isLegacyBluetoothEnabled.not() term is false, so the target SDK and the
        // two permissions decide the result.
        legacyBluetoothState.value =
            !(isLegacyBluetoothEnabled
                    && (
                        isLegacyBluetoothEnabled.not()
                                || applicationContext.applicationInfo.targetSdkVersion <= Build.VERSION_CODES.R
                                || !applicationContext.hasPermission(Manifest.permission.BLUETOOTH_SCAN
                                )
                                || !applicationContext.hasPermission(Manifest.permission.BLUETOOTH_CONNECT
                                )
                        ))
    }
}
