package app.camera

/**
 * Told how a switch to another camera ended.
 */
fun interface StateListener {
    fun onDeviceChanged(device: CameraDevice, success: Boolean)
}
