/*
 * Extends the muted-snackbar notifier so that the whole root view moves down below the call
 * overlay. When the call has a recording type, construction starts collecting CallOverlayCounter's
 * visibility values as top margins, only while recording is stopped and until the ongoing call
 * ends. Each value animates the root view's top margin. show adds checks on the call activity
 * instance and on displayPredicate, moves the margin to the current overlay value, and then hands
 * off to the base show, which runs its own checks again.
 */
package app.call.notifier

import android.animation.ValueAnimator
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import app.call.controls.CallOverlayCounter
import app.call.controls.SnackbarManager.SnackbarPosition
import call.CallModel
import call.CallRecordingState
import call.RecordingType
import call2.Call2.CallState
import com.privator.android_sdk.call.PrivatorCallActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.takeWhile

internal class CallParticipantMutedTopAwareSnackbarNotifier(callImpl: CallModel, rootView: CoordinatorLayout, position: SnackbarPosition, scope: CoroutineScope, displayPredicate: (() -> Boolean)?, getAdminDisplayName: ((String) -> String)?) : BaseCallParticipantMutedSnackbarNotifier(callImpl, rootView, position, scope, displayPredicate, getAdminDisplayName) {

    /**
     * The last margin animation is kept so that it can be paused before a new one starts writing
     * to the same params.
     */
    private var animator : ValueAnimator? = null

    init {
        // With no recording type, nothing is collected here, and the margin changes only when show
        // runs.
        val isAnyRecordingTypeSetForCall = call.callInfo.recordingType != RecordingType.NONE
        if (isAnyRecordingTypeSetForCall)
            // filter skips values while recording is not stopped; takeWhile ends collection at the
            // first value that arrives after the ongoing call has ended.
            CallOverlayCounter.getVisibility()
                .filter { call.recordingState == CallRecordingState.STOPPED }
                .takeWhile { call.ongoingCall?.state != CallState.ENDED }
                .onEach { animateToTopMargin(it) }
                .launchIn(scope)
    }

    private fun animateToTopMargin(topMargin: Int) {
        // Returns without animating when the root view's params carry no margins.
        val params = rootView.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        animator?.pause()
        // For example, from a current margin of 0 to a target of 120, each animated step from 0 to
        // 120 is written back and reassigned to trigger layout.
        animator = ValueAnimator.ofInt(params.topMargin, topMargin)
        animator!!.addUpdateListener { animation ->
            params.topMargin = animation.animatedValue as Int
            rootView.layoutParams = params
        }
        animator!!.duration = rootView.context.resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
        animator!!.start()
    }

    override fun show(message: String) {
        val instance = PrivatorCallActivity.instance
        if (instance != null && !instance.hasCallEnded && !instance.isFinishing && !instance.isInPip && displayPredicate!!.invoke()) {
            // The margin is moved before the base show runs, and displayPredicate is evaluated
            // here and again inside super.show.
            animateToTopMargin(CallOverlayCounter.getVisibility().value)
            super.show(message)
        }
    }
}
