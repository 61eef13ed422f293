package app.call.device

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle

/**
 * Closes the activity at once, together with its task.
 */
internal fun Activity.dismiss() = finishAndRemoveTask()

/**
 * True while the activity is resumed, that is, in the foreground.
 */
internal fun AppCompatActivity.isActivityInForeground() = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
