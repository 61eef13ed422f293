package device

import android.content.Context
import android.media.AudioManager
import com.calmevo.collaboration_suite_utils.ContextRetainer

/**
 * The system [AudioManager] of the retained application context.
 */
object AudioManagerHolder {

    /**
     * Looked up on each access, so it follows the context ContextRetainer holds.
     */
    val audioManager: AudioManager
        get() = ContextRetainer.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * False when no context is retained yet or the system has no audio service.
     */
    fun isAvailable(): Boolean =
        runCatching { ContextRetainer.context.getSystemService(Context.AUDIO_SERVICE) is AudioManager }
            .getOrDefault(false)
}
