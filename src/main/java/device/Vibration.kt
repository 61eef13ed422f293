/*
 * Drives the device vibrator when ringing, with either a looping one-second on/off waveform or a
 * single short pulse, chosen through vibrate with a VibrationMode. Both cancel and the Cancel mode
 * stop it. The Vibrator is resolved once, on first use. Each effect plays only when the device has
 * a vibrator and the ringer is not silent.
 */
package device

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import app.support.CachedPropertyDelegate
import com.calmevo.collaboration_suite_utils.ContextRetainer

object Vibration {

    sealed class VibrationMode {
        object Pattern : VibrationMode()
        object Cancel : VibrationMode()
        object Single : VibrationMode()
    }

    /**
     * Timings in milliseconds: no delay, 1000 on, 1000 off; repeat index 1 loops from the on
     * segment until cancelled.
     */
    private val vibratePattern: LongArray by CachedPropertyDelegate {
        longArrayOf(0, 1000L, 1000L)
    }

    /**
     * Amplitude for each timing above: full strength (255) while on, 0 while off.
     */
    private val vibrateAmplitudes: IntArray by CachedPropertyDelegate {
        intArrayOf(0, 255, 0)
    }

    private val vibrator: Vibrator by lazy {
        // On API 31 and later the vibrator comes from VibratorManager; ContextRetainer.context
        // must be set before first use.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ((ContextRetainer.context
                .getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator)
        } else {
            ContextRetainer.context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
    }

    private fun vibratePatternWaveform() {
        if (vibrator.hasVibrator() && isRinging()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(
                    VibrationEffect.createWaveform(vibratePattern, vibrateAmplitudes, 1),
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build()
                )
            } else {
                // Before API 26 amplitudes are not applied; the same timings and repeat index are
                // used.
                vibrator.vibrate(vibratePattern, 1)
            }
        }
    }

    private fun vibrateOneShot() {
        // The length is the platform's short animation time, read on every call.
        val vibrationDuration =
            ContextRetainer.context.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
        if (vibrator.hasVibrator() && isRinging()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(vibrationDuration, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                vibrator.vibrate(vibrationDuration)
            }
        }
    }

    fun cancel() {
        vibrator.cancel()
    }

    fun vibrate(vibrationMode: VibrationMode) {
        if (vibrationMode == VibrationMode.Cancel) vibrator.cancel()
        else if (vibrationMode == VibrationMode.Pattern) vibratePatternWaveform()
        else if (vibrationMode == VibrationMode.Single) vibrateOneShot()
    }

    private fun isRinging(): Boolean {
        // Vibrate mode counts as ringing; only silent mode suppresses vibration.
        return AudioManagerHolder.audioManager.ringerMode != AudioManager.RINGER_MODE_SILENT
    }

}
