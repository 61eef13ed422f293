/*
 * Sets the muted-participant snackbar's top margin to the root view's height plus 16 dp. The
 * height is read in a pass posted to the UI thread.
 */
package com.privator.android_sdk.call

import android.view.View
import com.calmevo.collaboration_suite_utils.ContextRetainer
import app.ui.utils.ContextUtils
import app.call.notifier.BaseCallParticipantMutedSnackbarNotifier

internal class SnackbarPositioner(
    private val rootView: View,
    private val notifier: BaseCallParticipantMutedSnackbarNotifier
) : () -> Unit {

    override fun invoke() {
        positionSnackbar()
    }

    private fun positionSnackbar() {
        val root = rootView
        root.post {
            applySnackbarOffset(notifier, root)
        }
    }

    private fun applySnackbarOffset(snackbar: BaseCallParticipantMutedSnackbarNotifier, view: View) {
        // Example: a height of 200 px with dpToPx returning 32 gives a top margin of 232.
        snackbar.updateTopMargin(view.height + ContextUtils.dpToPx(ContextRetainer.context, 16f))
    }
}
