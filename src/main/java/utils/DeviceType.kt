package utils

import app.call.device.DeviceTypes

/** The kind of device the SDK runs on. */
internal object DeviceType {
    fun isSmartGlass() = DeviceTypes.isSmartGlass
}
