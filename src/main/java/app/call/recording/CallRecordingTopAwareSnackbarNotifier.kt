/*
 * Extends the recording snackbar by shifting the whole root view down by the value from
 * CallOverlayCounter.visibility. For calls with recording, the init block collects that flow in
 * the given scope. On each emission it animates the root's top margin, but only while recording is
 * stopped and the call has not ended. updateLayout also animates to the flow's current value
 * before the parent shows the snackbar.
 */
package app.call.recording

import android.animation.ValueAnimator
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import app.call.controls.CallOverlayCounter
import app.call.controls.SnackbarManager
import call.CallModel
import call.CallRecordingState
import call.RecordingType
import call2.Call2 as Call
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal class CallRecordingTopAwareSnackbarNotifier(
    callImpl: CallModel,
    rootView: CoordinatorLayout,
    position: SnackbarManager.SnackbarPosition,
    scope: CoroutineScope?,
    displayPredicate: (() -> Boolean)?
) : CallRecordingSnackbar(callImpl, rootView, position, displayPredicate) {

    private var animator: ValueAnimator? = null

    /**
     * The scope is needed, and dereferenced, only when recording is enabled for the call.
     */
    init {
        if (call.callInfo.recordingType != RecordingType.NONE) {
            CallOverlayCounter.visibility
                .filter { call.recordingState == CallRecordingState.STOPPED }
                .filter { call.ongoingCall?.state != Call.CallState.ENDED }
                .onEach {
                    animateTopMargin(it)
                }
                .launchIn(scope!!)
        }
    }

    private fun animateTopMargin(topMargin: Int) {
        // Be safe here, check if a ViewGroup.MarginLayoutParams is applicable
        val layoutParams = rootView.layoutParams as? ViewGroup.MarginLayoutParams ?: return

        // Pause any ongoing animation
        animator?.pause()

        animator = ValueAnimator.ofInt(layoutParams.topMargin, topMargin).apply {
            addUpdateListener {
                layoutParams.topMargin = it.animatedValue as Int
                rootView.layoutParams = layoutParams
            }

            duration = rootView.context.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
            start()
        }
    }

    override fun updateLayout() {
        if (!displayPredicate!!()) return

        animateTopMargin(CallOverlayCounter.visibility.value)

        super.updateLayout()
    }
}
