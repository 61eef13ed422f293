/*
 * Tracks connected headset devices reported by the Bluetooth listeners. While at least one is
 * tracked, it runs a low-power BLE scan and decodes manufacturer-specific advertisements into a
 * battery percentage. Connection, bond and headset callbacks all edit connectedDevices and then
 * call updateScanning, which starts or stops the scan; bleScanner and scanCallback together mark a
 * running scan. Each decoded level goes through workQueue and is written back into
 * AudioOutputDeviceRegistry as a new Bluetooth entry carrying signalLevel. start binds the helper
 * listeners, and stop releases them and ends any scan.
 */
package app.listener

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import app.audio.hasPermission
import app.audio.hasHeadsetUuid
import app.support.DelayedRunner
import audio.device.AppGraph
import bluetooth.listeners.DeviceBondListener
import bluetooth.listeners.DeviceConnectionListener
import bluetooth.listeners.HeadsetListener
import call.audio.AudioDevice
import bluetooth.proxy.HeadsetProxyListener
import bluetooth.proxy.HeadsetProxyManager
import bluetooth.proxy.HeadsetProxyRequest
import java.util.Locale
import logging.log

/**
 * Reads the battery level of AirPods from their BLE advertisements.
 */
class AirPodsBatteryScanner(
    private val applicationContext: Context,
    private val audioOutputDeviceRegistry: AudioOutputDeviceRegistry
) : DeviceBondListener, DeviceConnectionListener,
    HeadsetListener {

    /**
     * Non-null once a scan has been started; startScan returns early while it is set, so repeated
     * connect events never start a second scan.
     */
    private var bleScanner: BluetoothLeScanner? = null

    /**
     * The callback of the running scan; stopScan must hand the same object back.
     */
    private var scanCallback: ScanCallback? = null

    /**
     * Each of the three helper objects here takes this scanner as its listener; they are bound or
     * started in start() and released in stop().
     */
    private val headsetListener = HeadsetProxyListener(this)

    /**
     * Headset devices currently tracked, without duplicates; scanning runs only while this list is
     * non-empty, and its first entry receives every decoded battery level.
     */
    private val connectedDevices: MutableList<BluetoothDevice> = mutableListOf()
    /**
     * Battery updates are submitted here instead of being applied directly inside the scan
     * callback.
     */
    private val workQueue = DelayedRunner()
    private val profileListener = HeadsetProxyManager(this)
    private val batteryMonitor = HeadsetProxyRequest(applicationContext, this)

    /**
     * Renders each byte as two uppercase hex digits, so a 27-byte record becomes a 54-character
     * string and byte n occupies characters 2n and 2n+1; the status indices used below rely on
     * that layout.
     */
    private fun bytesToHex(bytes: ByteArray) = buildString {
        bytes.forEach { append(String.format(Locale.getDefault(), "%02X", it)) }
    }

    /**
     * Turns the tracked list into scan state: empty stops the scan, non-empty starts it, and
     * startScan ignores the call while a scan is already running.
     */
    private fun updateScanning() {
        if (connectedDevices.isEmpty()) {
            stopScan()
        } else {
            startScan()
        }
    }

    /**
     * Builds one filter on manufacturer id 76 whose mask covers only the first two bytes, so an
     * advertisement matches when its first two data bytes equal 7 and 25 and the other 25 bytes
     * are ignored; data and mask must have the same length.
     */
    private fun buildScanFilters(): List<ScanFilter> {
        val manufacturerData = ByteArray(27)
        val manufacturerDataMask = ByteArray(27)
        manufacturerData[0] = 7
        manufacturerData[1] = 25
        manufacturerDataMask[0] = 0xFF.toByte()
        manufacturerDataMask[1] = 0xFF.toByte()
        val builder = ScanFilter.Builder()
        builder.setManufacturerData(
            76,
            manufacturerData,
            manufacturerDataMask
        )
        return listOf(builder.build())
    }

    /**
     * Reads the hex digit at index 10, the high nibble of the sixth byte, and returns true when
     * its bit with value 2 is clear; the 27-byte size check guarantees that index exists.
     */
    private fun isPodInCase(status: String) =
        (("" + status[10]).toInt(16) and 2) == 0

    /**
     * Without ACCESS_FINE_LOCATION this only logs and returns. Every other failure, including a
     * disabled adapter, is caught by runCatching and logged, so callers never see an exception.
     */
    private fun startScan() {
        if (ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_DENIED
        ) {
            AppGraph.instance.logger?.log(
                tag = "AudioCallSession",
                message = "Unable to start battery retrieve for airpods devices, please check location permission before..."
            )
            return
        }

        kotlin.runCatching {
            val bluetoothAdapter = (applicationContext.getSystemService(
                Context.BLUETOOTH_SERVICE
            ) as BluetoothManager).adapter

            // A scan is already running, so nothing is restarted.
            if(bleScanner != null){
                return@runCatching
            }

            if (bluetoothAdapter.isEnabled) {
                bleScanner = bluetoothAdapter.bluetoothLeScanner

                val scanFilters: List<ScanFilter> = buildScanFilters()

                // Low-power mode with a report delay of 1000 ms asks the stack to deliver matches
                // in batches, which arrive through onBatchScanResults.
                val scanSettings = ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                    .setReportDelay(1000)
                    .build()

                val callback = object : ScanCallback() {

                    // Batched results are replayed one by one through onScanResult with
                    // callbackType -1, which that method does not read.
                    override fun onBatchScanResults(scanResults: MutableList<ScanResult>) {
                        for (result in scanResults) {
                            onScanResult(-1, result)
                        }
                        super.onBatchScanResults(scanResults)
                    }

                    override fun onScanResult(callbackType: Int, result: ScanResult) {
                        kotlin.runCatching {
                            // runCatching is inline, so these returns leave onScanResult directly
                            // and drop the advertisement without logging.
                            val scanRecord = result.scanRecord ?: return
                            val data = scanRecord.getManufacturerSpecificData(76) ?: return

                            // Only 27-byte payloads are decoded, which keeps indices 10 to 13 of
                            // the hex string in range.
                            if (data.size != 27)
                                return

                            val status = bytesToHex(data)
                            val pieceInCase = isPodInCase(status)

                            // When the in-case test is true, index 12 is read as left and 13 as
                            // right; otherwise the two digits are swapped.
                            val rawLevelLeft = ("" + status[if (pieceInCase) 12 else 13]).toInt(16)
                            val rawLevelRight = ("" + status[if (pieceInCase) 13 else 12]).toInt(16)

                            // Each raw digit maps to tens of percent, and 0x0F marks a missing
                            // side. Example: left 8 and right 6 give (8 + 6) / 2.0 * 10 = 70; left
                            // 0x0F and right 9 give 90; both 0x0F give 0; 7 and 4 give 55.
                            val batteryLevel: Int = when {
                                rawLevelLeft != 0x0F && rawLevelRight != 0x0F ->
                                    ((rawLevelLeft + rawLevelRight) / 2.0f * 10).toInt()
                                rawLevelLeft == 0x0F && rawLevelRight != 0x0F ->
                                    rawLevelRight * 10
                                rawLevelRight == 0x0F && rawLevelLeft != 0x0F ->
                                    rawLevelLeft * 10
                                else -> 0
                            }

                            // The level goes to the first tracked device rather than being matched
                            // by address; if the list is empty when the task runs, the result is
                            // dropped.
                            workQueue.submit {
                                val deviceAddress =
                                    connectedDevices.firstOrNull() ?: return@submit

                                onBatteryLevelChanged(
                                    deviceAddress,
                                    batteryLevel
                                )
                            }
                        }.onFailure {
                            AppGraph.instance.logger?.log(
                                tag = "AudioCallSession",
                                message = "Unable to scan for airpods battery ${it.message}"
                            )
                        }
                    }
                }
                // The callback is stored before starting so stopScan can hand the same object
                // back. On a failed start both fields are reset so a later updateScanning can
                // retry, and the exception is rethrown to the outer logger.
                scanCallback = callback
                try {
                    bleScanner!!.startScan(scanFilters, scanSettings, callback)
                } catch (e: Exception) {
                    scanCallback = null
                    bleScanner = null
                    throw e
                }
            } else {
                throw IllegalStateException("Bluetooth adapter is disabled")
            }
        }.onFailure {
            AppGraph.instance.logger?.log(
                tag = "AudioCallSession",
                message = "Unable to scan for airpods battery ${it.message}"
            )
        }
    }

    @SuppressLint("MissingPermission")
    private fun stopScan() {
        runCatching {
            // Without a stored callback there is no running scan to stop.
            scanCallback?.let { bleScanner?.stopScan(it) }
            // Clearing the fields lets the next startScan() create a fresh scan. Any failure in
            // this block is swallowed.
            scanCallback = null
            bleScanner = null
        }
    }

    /**
     * A device that is no longer bonded is no longer tracked.
     */
    override fun onBondStateChanged(bluetoothDevice: BluetoothDevice, bondState: Int) {
        // Scanning is re-evaluated only when the device was tracked and actually got removed.
        if (bondState == BluetoothDevice.BOND_NONE && connectedDevices.remove(bluetoothDevice)) {
            updateScanning()
        }
    }

    /**
     * Looks up the registry entry whose identifier equals the device address. Non-Bluetooth
     * entries and unchanged levels are ignored, which avoids a registry update and observer
     * notification for every advertisement batch.
     */
    private fun onBatteryLevelChanged(bluetoothDevice: BluetoothDevice, batteryLevel: Int) {
        val device = audioOutputDeviceRegistry.getItems().find { it.identifier == bluetoothDevice.address } ?: return

        if(device !is AudioDevice.BluetoothDevice){
            return
        }

        if(device.signalLevel == batteryLevel){
            return
        }

        // A new object carries the old name, alias and state with the new signalLevel; update()
        // then replaces the stored entry by identifier instead of mutating the existing one.
        val newDevice = AudioDevice.BluetoothDevice(device.identifier).apply {
            this.deviceName = device.deviceName
            this.alias = device.alias
            this.signalLevel = batteryLevel
            this.state = device.state
        }

        audioOutputDeviceRegistry.update(newDevice)
    }

    override fun onDeviceConnected(bluetoothDevice: BluetoothDevice) {
        // Only devices with the headset UUID are tracked; updateScanning runs even when nothing
        // was added.
        if(bluetoothDevice.hasHeadsetUuid() && !connectedDevices.contains(bluetoothDevice)){
            connectedDevices.add(bluetoothDevice)
        }

        updateScanning()
    }

    override fun onDeviceConnecting(bluetoothDevice: BluetoothDevice) {

    }

    override fun onServiceConnected() {
    }

    override fun onHeadsetDisconnected(bluetoothHeadSet: BluetoothHeadset) {
        // Losing the headset profile drops every tracked device, which stops the scan.
        connectedDevices.clear()
        updateScanning()
    }

    override fun onDeviceDisconnected(bluetoothDevice: BluetoothDevice) {

        if(connectedDevices.contains(bluetoothDevice)){
            connectedDevices.remove(bluetoothDevice)
        }

        updateScanning()
    }

    @SuppressLint("MissingPermission")
    override fun onHeadsetConnected(bluetoothHeadSet: BluetoothHeadset) {
        // On API levels above R, reading connected devices needs BLUETOOTH_CONNECT; without it the
        // headset's devices are not added.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R && !applicationContext.hasPermission(Manifest.permission.BLUETOOTH_CONNECT)) {
            return
        }

        // Seeds the tracked list with devices that were already connected when the profile
        // appeared, skipping those tracked before.
        bluetoothHeadSet.connectedDevices.filter {
            it.hasHeadsetUuid() && !connectedDevices.contains(it)
        }.forEach {
            connectedDevices.add(it)
        }

        updateScanning()
    }

    /**
     * Scanning does not start here; it begins only once a tracked device arrives through the
     * callbacks.
     */
    fun start(){
        val appContext = applicationContext.applicationContext
        headsetListener.bind(appContext)
        profileListener.bind(applicationContext)
        batteryMonitor.start()
    }

    /**
     * connectedDevices is not cleared here, only the scan is ended.
     */
    fun stop(){
        val appContext = applicationContext.applicationContext
        headsetListener.unbind(appContext)
        profileListener.unbind(applicationContext)
        batteryMonitor.stop()
        stopScan()
    }
}
