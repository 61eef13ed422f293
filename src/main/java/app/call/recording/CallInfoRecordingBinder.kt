/*
 * Refreshes the call info widget from the call model on recording changes. The init block,
 * onCallInfo and onCallEvent all end in one redraw, which reads the model's current session value
 * and the call activity's contacts and is skipped while either is missing.
 */
package app.call.recording

import app.call.CallInfoListener
import app.call.controls.updateCallInfo
import call.CallInfoHolder
import call.CallModel
import call.CallRecordingState
import com.privator.android_sdk.call.PrivatorCallActivity
import com.calmevo.collaboration_suite_phone_ui.call.widgets.CalmevoCallInfoWidget

internal class CallInfoRecordingBinder(
    private val call: CallModel,
    private val callInfoWidget: CalmevoCallInfoWidget
) : CallInfoListener {

    init {
        onCallEvent(call, call.recordingState)
    }

    override fun onCallInfo(call: CallInfoHolder, reason: String) {
        onCallEvent(call, CallRecordingState.STOPPED)
    }

    override fun onCallEvent(call: CallInfoHolder, callRecordingState: CallRecordingState) {
        if (!canShowInfo()) return

        // Both parameters are ignored; the widget is rebuilt from this binder's own model, so
        // onCallInfo's STOPPED argument has no effect here.
        callInfoWidget.updateCallInfo(
            activity = PrivatorCallActivity.instance!!,
            callModel = this.call,
            roomSession = this.call.callState.value,
            users = PrivatorCallActivity.instance?.contacts
        )
    }

    private fun canShowInfo(): Boolean {
        return call.callState.value != null && PrivatorCallActivity.instance != null
    }
}
