package app.call.device

import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import androidx.core.os.bundleOf
import com.calmevo.collaboration_suite_utils.ContextRetainer
import com.privator.android_sdk.utils.LifecycleStateObserver

/**
 * Sends the SDK's broadcasts inside the host app and answers what they depend on: whether the app is
 * in the foreground, the device locked or the phone silenced.
 */
internal object BroadcastSender {

    /** Asks the host app to set the SDK up again and retry what could not be done. */
    const val RETRY_ACTION = "com.privator.android_sdk.PRIVATOR_RETRY"

    /** Broadcasts [action] with the given extras to this app's own receivers. */
    fun send(context: Context, action: String, vararg extras: Pair<String, Any?>) {
        context.sendBroadcast(Intent(action).apply {
            setPackage(context.packageName)
            putExtras(bundleOf(*extras))
        })
    }

    fun retry(context: Context) = send(context, RETRY_ACTION)

    fun audioManager(): AudioManager =
        ContextRetainer.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /** True while Do Not Disturb lets through less than every notification. */
    fun isSilentMode(context: Context): Boolean {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return notificationManager.currentInterruptionFilter > NotificationManager.INTERRUPTION_FILTER_ALL
    }

    fun isDeviceLocked(context: Context): Boolean =
        (context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked

    /** True while any of the app's activities is started ([LifecycleStateObserver]). */
    fun isAppForeground(context: Context): Boolean = LifecycleStateObserver.isInForeground()
}
