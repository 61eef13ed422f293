package app.sound

import android.content.Context
import android.media.AudioManager
import android.os.Vibrator
import android.os.VibratorManager
import com.calmevo.collaboration_suite_utils.ContextRetainer
import device.Vibration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The ringing sound: vibration unless the ringer is silent, stopped again with the ringtone
 * audio mode handed back.
 */
@RunWith(RobolectricTestRunner::class)
class CallSoundsTest {

    private lateinit var context: Context
    private lateinit var audioManager: AudioManager
    private lateinit var vibrator: Vibrator

    @Before
    fun setUp() {
        context = RuntimeEnvironment.getApplication()
        ContextRetainer().setContext(context)
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        vibrator = (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
    }

    @Test
    fun ringingVibratesUntilStoppedAndHandsTheModeBack() {
        audioManager.ringerMode = AudioManager.RINGER_MODE_VIBRATE
        // Robolectric has no ringtone to play, so the ringing is the vibration alone.
        val player = RingtoneSoundPlayer(null, Vibration.VibrationMode.Pattern)

        player.start()
        assertTrue(player.isPlaying())
        assertTrue(shadowOf(vibrator).isVibrating)
        assertEquals(1, shadowOf(vibrator).repeat)

        audioManager.mode = AudioManager.MODE_RINGTONE
        var stopped = false
        player.stop({ stopped = true })
        assertTrue(stopped)
        assertFalse(player.isPlaying())
        assertTrue(shadowOf(vibrator).isCancelled)
        // No audio session runs, so the ringtone mode goes back to normal.
        assertEquals(AudioManager.MODE_NORMAL, audioManager.mode)
    }

    @Test
    fun aSilentRingerDoesNotVibrate() {
        audioManager.ringerMode = AudioManager.RINGER_MODE_SILENT
        RingtoneSoundPlayer(null, Vibration.VibrationMode.Pattern).start()
        assertFalse(shadowOf(vibrator).isVibrating)
    }
}
