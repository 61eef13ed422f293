package com.privator.android_sdk.call

import android.view.View
import android.view.ViewGroup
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
import app.call.recording.CallRecordingBinder
import app.call.recording.CallRecordingTopAwareSnackbarNotifier
import app.pointer.PointerEvent
import app.webrtc.session.RoomToken
import call.CallInfoHolder
import call.CallModel
import call.CallRecordingState
import call2.Call2
import call2.CallBaseException
import call2.CallEventsObserver
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import overlay.PointerView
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
    }

    override fun onCallEvent(call: CallInfoHolder, state: CallRecordingState) = activity.runOnUiThread {
        recordingSnackbar.onCallEvent(call, state)
        PrivatorCallActivity.refreshCallState2(activity)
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
     * Shows the pointer of the participant who started pointing over the featured streams.
     */
    override fun onPointerStarted(call: Call2, pointerEvent: PointerEvent) {
        val streams = activity.findViewById<ViewGroup>(R.id.featured_streams) ?: return
        val pointer = streams.findViewById<PointerView>(R.id.pointerView) ?: PointerView(activity).also {
            it.id = R.id.pointerView
            streams.addView(it, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        val alias = pointerEvent.requester.userId
        pointer.setDisplayName(activity.contacts?.find { it.userAlias == alias }?.displayName ?: alias)
        pointer.move(pointerEvent.pointerPosition.horizontalPercent, pointerEvent.pointerPosition.verticalPercent)
        pointer.visibility = View.VISIBLE
    }

    /**
     * Hides the pointer once its participant stopped pointing for the session's idle timeout.
     */
    override fun onPointerStopped(call: Call2, pointerEvent: PointerEvent) {
        activity.findViewById<PointerView>(R.id.pointerView)?.visibility = View.GONE
    }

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
