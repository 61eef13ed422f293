/*
 * Shows a short recording snackbar (started, ended or error) at the top of a coordinator layout
 * when recording events arrive. The recording flag holds the last announced state, so a repeated
 * event builds no new snackbar. Each new snackbar goes through updateLayout, which shows it
 * through SnackbarManager only while the root is visible, the call has not ended and the display
 * predicate allows it. Subclasses override updateLayout to adjust placement before showing.
 */
package app.call.recording

import android.view.Gravity
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import app.call.CallInfoListener
import app.call.controls.SnackbarManager
import app.snackbar.AppSnackbar as StyledSnackbar
import app.snackbar.recording.RecordingSnackbar
import call.CallInfoHolder
import call.CallModel
import call.CallRecordingState
import call.RecordingType
import call2.Call2 as Call

internal open class CallRecordingSnackbar(
    val call: CallModel,
    val rootView: CoordinatorLayout,
    private val position: SnackbarManager.SnackbarPosition,
    val displayPredicate: (() -> Boolean)?
) : CallInfoListener {

    companion object {
        private const val DISPLAY_DURATION = 5000
    }

    var snackbar: StyledSnackbar? = null
        private set

    var recording: Boolean? = false

    /**
     * Full width, content height, pinned to the top. setTopMargin changes this one shared object,
     * so every later snackbar gets the same margin.
     */
    private val layoutParams: CoordinatorLayout.LayoutParams =
        CoordinatorLayout.LayoutParams(
            CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.MATCH_PARENT,
                CoordinatorLayout.LayoutParams.WRAP_CONTENT
            )
        ).apply {
            gravity = Gravity.TOP
        }

    init {
        // Seeding from the current state makes the next onCallEvent return early for both STARTED
        // and STOPPED, so construction shows no snackbar.
        recording = call.recordingState == CallRecordingState.STARTED
        onCallEvent(call, call.recordingState)
    }

    /**
     * Shows an error snackbar without checking the recording type. Resetting the flag lets a later
     * STARTED event be announced again.
     */
    override fun onCallInfo(call: CallInfoHolder, reason: String) {
        recording = false
        snackbar = RecordingSnackbar.make(rootView, RecordingSnackbar.Type.TYPE_ERROR, DISPLAY_DURATION)
        updateLayout()
    }

    override fun onCallEvent(call: CallInfoHolder, callRecordingState: CallRecordingState) {
        // Reads the state from the holder, not from the callRecordingState argument.
        if (call.callInfo.recordingType == RecordingType.NONE) return
        when (call.recordingState) {
            CallRecordingState.STARTED -> {
                if (recording == true) return
                recording = true
                snackbar = RecordingSnackbar.make(rootView, RecordingSnackbar.Type.TYPE_STARTED, DISPLAY_DURATION)
            }
            CallRecordingState.STOPPED -> {
                if (recording == false) return
                recording = false
                snackbar = RecordingSnackbar.make(rootView, RecordingSnackbar.Type.TYPE_ENDED, DISPLAY_DURATION)
            }
            else -> Unit
        }
        updateLayout()
    }

    fun setTopMargin(margin: Int) {
        layoutParams.topMargin = margin

        snackbar?.view?.layoutParams = layoutParams
    }

    protected open fun updateLayout() {
        if (rootView.visibility != View.VISIBLE ||
            call.status == CallModel.CallStatus.ENDED ||
            call.ongoingCall?.state == Call.CallState.ENDED ||
            !displayPredicate!!()
        ) return

        snackbar?.view?.layoutParams = layoutParams

        // Show the snackbar once the root view has been laid out
        rootView.post {
            snackbar?.let {
                SnackbarManager.showSnackbar(it, position)
            }
        }
    }
}
