package com.privator.android_sdk.call

import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.R
import app.call.CallInfoListener
import app.call.controls.SnackbarManager.SnackbarPosition
import app.call.device.AdminMuteObserver
import app.call.notifier.CallParticipantMutedTopAwareSnackbarNotifier
import app.call.pointer.LivePointerRegistry
import app.call.pointer.PointerEventListener
import app.call.recording.CallInfoRecordingBinder
import app.call.recording.CallRecordingBinder
import app.call.recording.CallRecordingTopAwareSnackbarNotifier
import app.pointer.PointerEvent
import app.user.contacts.UserDetails
import app.webrtc.session.RoomToken
import call.CallInfoHolder
import call.CallModel
import call.CallRecordingState
import call2.Call2
import call2.CallBaseException
import call2.CallEventsObserver
import com.calmevo.collaboration_suite_phone_ui.call.widgets.CalmevoCallInfoWidget
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import sdk.client.PrivatorSDK

/**
 * The call screen's notices for [callModel]: the recording indicator of the call info header and
 * the recording snackbars, the snackbar telling the user an admin muted them, and the other
 * participants' live pointers over the featured streams. The admin and pointer events are taken
 * once the call's socket is connected (its room token received). Released with the screen.
 */
internal class CallNoticesBinder(
    private val activity: PrivatorCallActivity,
    private val callModel: CallModel
) : CallInfoListener, CallEventsObserver, PointerEventListener, LifecycleEventObserver {

    private val scope = MainScope()
    private val snackbarRoot = activity.findViewById<CoordinatorLayout>(R.id.call_snackbar_layout)!!
    private val isShown = { !activity.isFinishing }
    private val recordingBinder = CallRecordingBinder(callModel)
    // Rebuilds the call info header (its recording indicator) once the call's room is joined.
    private val infoBinder = activity.findViewById<CalmevoCallInfoWidget>(R.id.call_info)?.let { CallInfoRecordingBinder(callModel, it) }
    private val recordingSnackbar =
        CallRecordingTopAwareSnackbarNotifier(callModel, snackbarRoot, SnackbarPosition.Call, scope, isShown)
    private val mutedNotifier = CallParticipantMutedTopAwareSnackbarNotifier(
        callModel, snackbarRoot, SnackbarPosition.Call, scope, isShown
    ) { admin -> activity.getString(R.string.call_muted_by_admin, AdminNameResolver(callModel, activity)(admin) ?: admin) }

    val isRecording get() = callModel.recordingState == CallRecordingState.STARTED

    init {
        // The call model reports recording changes on its observer thread; the snackbar takes them on the main thread.
        callModel.addRecordingObserver(this)
        callModel.ongoingCall?.addCallEventsObserver(this)
        activity.lifecycle.addObserver(this)
        // The muted snackbar shows below the call info header.
        activity.findViewById<View>(R.id.top_anchor)?.let { mutedNotifier.setOnDisplayed(SnackbarPositioner(it, mutedNotifier)) }
    }

    override fun onCallInfo(call: CallInfoHolder, info: String) = activity.runOnUiThread {
        recordingSnackbar.onCallInfo(call, info)
        PrivatorCallActivity.refreshCallState2(activity)
        infoBinder?.onCallInfo(call, info)
    }

    override fun onCallEvent(call: CallInfoHolder, state: CallRecordingState) = activity.runOnUiThread {
        recordingSnackbar.onCallEvent(call, state)
        PrivatorCallActivity.refreshCallState2(activity)
        infoBinder?.onCallEvent(call, state)
    }

    override fun onCustomEvent(call: Call2, token: RoomToken) {
        PrivatorSDK.getInstance().session?.userId?.let { call.addCustomEventObserver(AdminMuteObserver(call, it)) }
        LivePointerRegistry.startSession(call, this)
    }

    override fun onRecordingStateChanged(call: Call2, recordingState: Call2.RecordingState) = Unit
    override fun onCallEnded(call: Call2, reason: Call2.CallEndReason) = Unit
    override fun onCallConnected() = Unit
    override fun onCallStatusChanged(call: Call2, state: Call2.CallState) = Unit
    override fun onCallError(call: Call2, exception: CallBaseException) = Unit

    /**
     * Shows the pointer of the participant who started pointing over the featured stream it points
     * at (the first featured stream when the one pointed at is not featured).
     */
    override fun onPointerStarted(call: Call2, pointerEvent: PointerEvent) {
        val alias = pointerEvent.requester.userId
        val requester = activity.contacts?.find { it.userAlias == alias } ?: UserDetails(alias)
        activity.streamsPresenter.showPointer(pointerEvent, requester)
    }

    /**
     * Hides the pointer once its participant stopped pointing for the session's idle timeout.
     */
    override fun onPointerStopped(call: Call2, pointerEvent: PointerEvent) = activity.streamsPresenter.hidePointer(pointerEvent)

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event != Lifecycle.Event.ON_DESTROY) return
        callModel.removeRecordingObserver(this)
        mutedNotifier.cancelObserver()
        callModel.ongoingCall?.let {
            it.removeCallEventsObserver(this)
            LivePointerRegistry.stopSession(it)
        }
        scope.cancel()
    }
}
