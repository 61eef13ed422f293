package utils

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import app.call.device.BroadcastSender
import app.call.device.ErrorClassifier
import app.call2.ChatMode

/** Whether the keyguard is showing. */
fun isDeviceLocked(context: Context) = BroadcastSender.isDeviceLocked(context)

/** Whether the screen is locked (the keyguard is showing), as the notifications read it. */
fun isScreenLocked(context: Context) = (context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked

/** Turns the screen on for a few seconds, under a wake lock named [tag]. */
fun wakeScreen(context: Context, tag: String) {
    val pm = context.applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
    @Suppress("DEPRECATION")
    pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, tag).acquire(3000)
}

/** Opens the app's launcher activity in a task of its own; [mode] says what for. */
fun openLauncherActivity(context: Context, mode: ChatMode) {
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    intent.putExtra("CHAT_MODE", mode.name)
    context.startActivity(intent)
}

/** Whether a screen can get over [throwable] by restarting. */
internal fun canRecoverFrom(throwable: Throwable) = ErrorClassifier.isRecoverable(throwable)
