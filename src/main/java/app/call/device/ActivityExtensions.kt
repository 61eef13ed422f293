package app.call.device

import android.app.Activity

/**
 * Closes the activity at once, together with its task.
 */
internal fun Activity.dismiss() = finishAndRemoveTask()
