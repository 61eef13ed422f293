/*
 * Checks whether the device has a built-in earpiece or speaker output. On API 23 and above it asks
 * AudioManager.getDevices for output devices and looks for one of the requested AudioDeviceInfo
 * type. Below API 23 it uses reflection instead. It reads the named constant from AudioManager and
 * tests it against the bitmask from getDevicesForStream for the voice call stream. If that check
 * fails or reports absence, it asks AudioSystem.getDeviceConnectionState about the same-named
 * AudioSystem constant. The AudioSystem class is resolved once and shared by both reflective
 * helpers, and every result is logged through the AppGraph logger.
 */
package app.audio

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.M
import audio.device.AppGraph

/**
 * Resolved on first access only. If the lookup throws, every caller below catches it in
 * runCatching.
 */
private val audioSystemClass = lazy { Class.forName("android.media.AudioSystem") }

private fun getAudioSystemClass(): Class<*> = audioSystemClass.value

/**
 * The field is static, so the clazz argument passed as the receiver plays no part in the read. A
 * missing class or field, or any other failure, yields -999 instead of throwing.
 */
private fun getFieldValue(fieldName: String, clazz: Any): Any {
    return kotlin.runCatching { getAudioSystemClass().getDeclaredField(fieldName).get(clazz) }.getOrDefault(-999)
}

/**
 * Passes an empty address string and treats any non-zero connection state as connected. Any
 * reflection or cast failure counts as not connected.
 */
private fun isDeviceConnected(device: Int): Boolean {
    return kotlin.runCatching {
        val method = getAudioSystemClass().getMethod("getDeviceConnectionState", Integer.TYPE, String::class.java)
        val result = method.invoke(getAudioSystemClass(), device, "") as Int
        result != 0
    }.getOrDefault(false)
}

/**
 * Below API 23 the -1 type is never compared, because that branch only uses the constant name.
 */
internal fun Context.isEarpieceOutputAvailable(): Boolean {
    return hasSystemOutput(
        audioDeviceInfo = if (SDK_INT >= M) AudioDeviceInfo.TYPE_BUILTIN_EARPIECE else -1,
        fallbackAudioDeviceInfoString = "DEVICE_OUT_EARPIECE"
    )
}

internal fun Context.isSpeakerOutputAvailable(): Boolean {
    return hasSystemOutput(
        audioDeviceInfo = if (SDK_INT >= M) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER else -1,
        fallbackAudioDeviceInfoString = "DEVICE_OUT_SPEAKER"
    )
}

/**
 * audioDeviceInfo is used only on API 23 and above. fallbackAudioDeviceInfoString names both the
 * AudioManager and the AudioSystem constant on older versions, and it also labels the log lines.
 */
fun Context.hasSystemOutput(
    audioDeviceInfo: Int,
    fallbackAudioDeviceInfoString: String
): Boolean {
    val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
    if (SDK_INT >= M) {
        val audioOutputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        // The output counts as present as soon as one device of the requested type is listed. A
        // null device array is treated as absent.
        val information: AudioDeviceInfo? = audioOutputs?.firstOrNull { it.type == audioDeviceInfo }
        AppGraph.instance.logger?.debug(2, message = "Context.hasSystemOutput $fallbackAudioDeviceInfoString | output is present: ${if (information != null) "true" else "false"}...")
        return information != null
    }
    var isPresent = false
    runCatching {
        // Static field read with a null receiver. If the constant or the hidden method is missing,
        // runCatching logs a warning and isPresent stays false.
        val value: Int = AudioManager::class.java.getField(fallbackAudioDeviceInfoString).getInt(null)
        val method = AudioManager::class.java.getMethod("getDevicesForStream", Integer.TYPE)
        val bitmask = method.invoke(audioManager, AudioManager.STREAM_VOICE_CALL) as Int
        // Every bit of the constant must be set in the stream's device bitmask. For example, a
        // constant of 2 against a bitmask of 3 gives 3 and 2 = 2, so the output is present.
        isPresent = (bitmask and value) == value
    }.onFailure {
        AppGraph.instance.logger?.warn(2, message = "Context.hasSystemOutput $fallbackAudioDeviceInfoString | Unable to determine if output is present on this device...")
    }
    // The AudioSystem query runs only when the bitmask path failed or reported the output absent.
    if (!isPresent) {
        isPresent = isDeviceConnected(getFieldValue(fallbackAudioDeviceInfoString, Integer.TYPE) as Int)
    }

    AppGraph.instance.logger?.debug(2, message = "Context.hasSystemOutput | output is present: ${if (isPresent) "true" else "false"}...")
    return isPresent
}
