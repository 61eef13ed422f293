package app.audio

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.ParcelUuid
import audio.device.AppGraph
import call.audio.AudioDevice
import com.calmevo.collaboration_suite_utils.ContextRetainer
import java.util.UUID
import app.bluetooth.BluetoothUuidUtils
import app.bluetooth.SocketConnector

private val headsetUuids =
    listOf(
        ParcelUuid.fromString("74ec2172-0bad-4d01-8f77-997b2be0722a"),
        ParcelUuid.fromString("2a72e02b-7b99-778f-014d-ad0b7221ec74"),
    )

/**
 * Resolved on first access, so ContextRetainer.context must be set before any function here
 * touches bluetoothManager.
 */
private val bluetoothManagerDelegate = lazy {
    ContextRetainer.context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
}

val bluetoothManager: BluetoothManager
    get() = bluetoothManagerDelegate.value

/**
 * Tries to connect to a device. If succeeds, saves the uuid as the fallback uuid for that device
 * @receiver BluetoothDevice
 * @param uuid UUID
 * @return Boolean
 */
fun BluetoothDevice.canConnect(applicationContext: Context, uuid: UUID): Boolean {
    val tag = "BluetoothDevice.canConnect"
    val logger = AppGraph.instance.logger

    logger?.verbose(2, message = "$tag | checking if device ${this.address} which is nearby can be connected...")

    // A disabled adapter fails fast without trying a socket.
    if (!bluetoothManager.adapter.isEnabled) {
        logger?.verbose(2, message = "$tag | Could not check if the device can connect because bluetooth adapter is turned off")

        return false
    }

    // The socket is opened only to test that the uuid works. It is closed right after a success
    // and is never handed back.
    val socket = SocketConnector(this, false, bluetoothManager.adapter, uuid, logger).connect()
    val connectable = socket?.isConnected ?: false

    // The uuid and last connection are stored only on success, so failed uuids are never preferred
    // later.
    if (connectable) {
        BluetoothUuidUtils.saveUuid(applicationContext, this, uuid)
        BluetoothUuidUtils.saveLastConnection(applicationContext, this)
        socket?.close()
        logger?.verbose(2, message = "$tag | Could initialize a fallback socket for ${this.getAliasOrName()}! with: $uuid")
    } else {
        logger?.warn(2, message = "$tag | Could not connect to device: ${this.getAliasOrName()} with: $uuid")
    }

    return connectable
}

/**
 * Only the runtime class's own declared methods are searched, matched by name alone with any
 * signature. Inherited methods are not seen.
 */
fun BluetoothHeadset.hasConnectMethod()
    = this::class.java.declaredMethods.firstOrNull { it.name == "connect" } != null

fun BluetoothHeadset.hasGetActiveDeviceMethod()
        = this::class.java.declaredMethods.firstOrNull { it.name == "getActiveDevice" } != null


@SuppressLint("MissingPermission")
fun BluetoothHeadset.connectDevice(bluetoothDevice: BluetoothDevice): Boolean {
    val tag = "BluetoothHeadset.connectBluetoothDevice"

    // An already connected device counts as success without calling connect.
    if (getConnectedDevices().contains(bluetoothDevice)) {
        AppGraph.instance.logger?.verbose(2, message = "$tag | bluetooth headset already connected ${bluetoothDevice.getAliasOrName()}...")
        return true
    }

    AppGraph.instance.logger?.verbose(2, message = "$tag | connecting bluetooth headset ${bluetoothDevice.getAliasOrName()}...")

    if (!hasConnectMethod()) return false

    // Any failure gives false: no connect method, an invocation error, or a result that is not a
    // Boolean.
    return kotlin.runCatching {
        this::class.java.declaredMethods.firstOrNull { it.name == "connect" }?.let {
            it.isAccessible = true
            it(this, bluetoothDevice)
        } as Boolean
    }.getOrDefault(false)
}

/**
 * Gets the current active device
 * @receiver BluetoothHeadset
 * @return [BluetoothDevice]?
 */
fun BluetoothHeadset.getActiveDevice(): BluetoothDevice? {
    val tag = "BluetoothHeadset.getActiveDevice"
    val logger = AppGraph.instance.logger

    logger?.verbose(2, message = "$tag | retrieving currently active bluetooth device...")

    // Returns null if the method is absent or throws. A null result also gives null, because
    // casting null to BluetoothDevice throws and is caught.
    return kotlin.runCatching {
        this::class.java.declaredMethods.firstOrNull { it.name == "getActiveDevice" }?.let {
            it.isAccessible = true
            it(this) as BluetoothDevice
        }
    }.getOrNull()
}

/**
 * Gets the device's alias name or name
 * @receiver BluetoothDevice
 * @return String
 */
@SuppressLint("MissingPermission")
fun BluetoothDevice.getAliasOrName(): String {
    val tag = "BluetoothHeadset.getAliasOrName"
    val logger = AppGraph.instance.logger

    logger?.verbose(2, message = "$tag | retrieving alias or name for device ${this.address}...")

    // Falls back to the plain name, then to the empty string. Devices with neither an alias nor a
    // name all share "".
    return kotlin.runCatching {
        this::class.java.declaredMethods.firstOrNull { it.name == "getAliasName" }?.let {
            it.isAccessible = true
            it(this) as String
        }
    }.getOrNull() ?: this.name ?: ""
}

/**
 * Gets the device's battery level
 * @receiver BluetoothDevice
 * @return Int?
 */
fun BluetoothDevice.getBatteryLevel(): Int? {
    val tag = "BluetoothDevice.getBatteryLevel"

    return kotlin.runCatching {
        // A missing method leaves null, and the cast to Int then throws. runCatching turns that
        // into a null result.
        val batteryLevel = this::class.java.declaredMethods.firstOrNull { it.name == "getBatteryLevel" }?.let {
            it.isAccessible = true
            it(this)
        } as Int

        // -1 means the battery level is not available
        if (batteryLevel == -1) {
            AppGraph.instance.logger?.warn(2, message = "$tag | unable to retrieve battery level for device: ${this.address}...")
        }

        // The -1 sentinel is returned as null, so callers see one "unknown" value.
        batteryLevel.takeUnless { it == -1 }
    }.getOrNull()
}

/**
 * Gets the connection status comparing the device passed as parameter with the current active headset
 *
 * @param isAvailableNearby Boolean
 * @param bluetoothDevice non-nullable BluetoothDevice
 * @receiver [BluetoothHeadset]
 * @return [AudioDevice.BluetoothDevice.BluetoothState]
 */
@SuppressLint("MissingPermission")
fun BluetoothHeadset.getConnectionStatus(
    bluetoothDevice: BluetoothDevice,
    isAvailableNearby: Boolean? = false
)= when {
    this.isAudioConnected(bluetoothDevice) -> AudioDevice.BluetoothDevice.BluetoothState.PLAYING_AUDIO
    // When getActiveDevice is not exposed, any device not carrying audio is reported as ACTIVE, so
    // CONNECTED, AVAILABLE and DISCONNECTED can only come from the branch below.
    !hasGetActiveDeviceMethod() -> AudioDevice.BluetoothDevice.BluetoothState.ACTIVE
    else -> {
        if (hasGetActiveDeviceMethod() && this.getActiveDevice() == bluetoothDevice) {
            AudioDevice.BluetoothDevice.BluetoothState.ACTIVE
        } else {
            if (connectedDevices.contains(bluetoothDevice)) {
                AudioDevice.BluetoothDevice.BluetoothState.CONNECTED
            } else {
                if (isAvailableNearby!!) AudioDevice.BluetoothDevice.BluetoothState.AVAILABLE
                else AudioDevice.BluetoothDevice.BluetoothState.DISCONNECTED
            }
        }
    }
}

/**
 * Retrieves the connectable bluetooth devices with all their headset uuids
 * Also looks up through shared preferences if there is a uuid saved and inserts it in the list as the first one
 * @param applicationContext Context
 * @return HashMap<BluetoothDevice, MutableList<UUID>>
 */
@SuppressLint("MissingPermission")
fun BluetoothHeadset.getDisconnectedDeviceUuidsMap(applicationContext: Context): HashMap<BluetoothDevice, MutableList<UUID>> {
    val map = hashMapOf<BluetoothDevice, MutableList<UUID>>()

    val tag = "BluetoothHeadset.getDisconnectedBluetoothDeviceUUIDsMap"

    val logger = AppGraph.instance.logger

    getConnectableDevices().onEach {
        logger?.verbose(2, message = "=============================================")
        logger?.verbose(2, message = it.getAliasOrName())

        // Devices that report null uuids get no map entry. The saved-uuid step below then adds
        // nothing for them.
        it.uuids?.map { parcelUUID ->
            parcelUUID.takeIf { it.isHeadsetUuid() }?.uuid
        }?.filterNotNull()?.toMutableList()?.let { uuids ->
            map[it] = uuids
        }

        // If there was a valid uuid before, it gets added or inserted at first position.
        BluetoothUuidUtils.getUuid(applicationContext.applicationContext, it)?.let { oldUuid ->

            val uuid = UUID.fromString(oldUuid)

            // Moves the saved uuid to the front without duplicating it. For example, [A, B, C]
            // with B saved becomes [B, A, C], and [A, C] with B saved becomes [B, A, C].
            val uuidAlreadyAdded = map[it]?.contains(uuid) ?: false

            if (uuidAlreadyAdded) {
                map[it]?.remove(uuid)
            }

            map[it]?.add(0, uuid)

            logger?.verbose(2, message = "${tag}Adding a previous connected UUID $uuid for device: ${it.getAliasOrName()}")
        }

        logger?.verbose(2, message = map[it]!!.map { uuid -> uuid.toString() }.toString())

        logger?.verbose(2, message = "=============================================")
    }

    return map
}

/**
 * Gets bluetooth devices that can connect.
 * A list of bondedDevices is retrieved from adapter and filtered by uuids
 * A device that is not already connected and has a headset uuid in its list is a connectable device
 * @receiver BluetoothHeadset
 * @return List<BluetoothDevice>
 */
@SuppressLint("MissingPermission")
fun BluetoothHeadset.getConnectableDevices(): List<BluetoothDevice> =
    bluetoothManager.adapter?.bondedDevices?.filter { bluetoothDevice ->
        connectedDevices.find { it.address == bluetoothDevice.address } == null &&
                bluetoothDevice.uuids?.any { it.isHeadsetUuid() } ?: false
    } ?: emptyList()


/**
 * Returns true if there is a bluetooth headset connected
 * @return Boolean
 */
@SuppressLint("MissingPermission")
fun isHeadsetProfileConnected(): Boolean {

    val adapter = bluetoothManager.adapter

    // A missing or disabled adapter reports no headset, whatever the profile state was.
    if (adapter != null && adapter.isEnabled) {
        val profileConnectionState = adapter.getProfileConnectionState(BluetoothProfile.HEADSET)

        return profileConnectionState == BluetoothProfile.STATE_CONNECTED
    }

    return false
}

/**
 * Returns true if one of the known headset uuids is contained in the device's uuid list
 * @receiver BluetoothDevice
 * @return Boolean
 */
@SuppressLint("MissingPermission")
fun BluetoothDevice.hasHeadsetUuid()
    = uuids?.any { headsetUuids.contains(it) } ?: false


/**
 * Returns true if the current uuid is a headset uuid
 * @receiver ParcelUuid
 * @return Boolean
 */
fun ParcelUuid.isHeadsetUuid() = uuid.toString().uppercase() in listOf(
    "00001108-0000-1000-8000-00805F9B34FB",
    "00001112-0000-1000-8000-00805F9B34FB",
    "0000111E-0000-1000-8000-00805F9B34FB",
    "0000111F-0000-1000-8000-00805F9B34FB"
)

/**
 * Activates a bluetooth device
 *
 * @param bluetoothDevice BluetoothDevice
 */
fun BluetoothHeadset.setActiveDevice(bluetoothDevice: BluetoothDevice): Boolean {
    val tag = "BluetoothHeadset.setActiveDevice"

    val setActiveDeviceMethod = this::class.java.declaredMethods.firstOrNull {
        it.name == "setActiveDevice"
    }

    // A missing setActiveDevice counts as success, so callers carry on as if the device were
    // activated.
    if (setActiveDeviceMethod == null) {
        AppGraph.instance.logger?.warn(2, message = "$tag | missing API on this device...")
        return true
    }

    AppGraph.instance.logger?.verbose(2, message = "$tag | activating device ${bluetoothDevice.getAliasOrName()}...")

    return kotlin.runCatching {
        this::class.java.declaredMethods.firstOrNull { it.name == "setActiveDevice" }?.let {
            it.isAccessible = true
            it(this, bluetoothDevice)
        } as Boolean
    }.getOrDefault(false)
}

/**
 * Converts an instance of BluetoothDevice into an AudioDevice.BluetoothDevice
 * @receiver BluetoothDevice
 * @param bluetoothConnectionStatus BluetoothState
 * @return AudioDevice.BluetoothDevice
 */
@SuppressLint("MissingPermission")
fun BluetoothDevice.toAudioOutputDevice(
    bluetoothConnectionStatus: AudioDevice.BluetoothDevice.BluetoothState
): AudioDevice.BluetoothDevice {
    AppGraph.instance.logger?.verbose(2, message = "BluetoothDevice.toAudioOutputDevice | converting ${name} into AudioOutputDevice model")

    // The address serves both as the device id and as hardwareName.
    return AudioDevice.BluetoothDevice(address.toString()).also {
        it.deviceName = getAliasOrName()
        it.hardwareName = address
        it.state = bluetoothConnectionStatus
        it.signalLevel = getBatteryLevel()
    }
}
