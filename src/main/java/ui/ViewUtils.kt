package ui

import android.view.View
import android.view.ViewGroup

/**
 * View helpers of the call screen.
 */
object ViewUtils {

    /**
     * Enables or disables [view] and every view inside it.
     */
    fun setEnabledState(view: View, enabled: Boolean) {
        view.isEnabled = enabled
        if (view is ViewGroup) for (i in 0 until view.childCount) setEnabledState(view.getChildAt(i), enabled)
    }
}
