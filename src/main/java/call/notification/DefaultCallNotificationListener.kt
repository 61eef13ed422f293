/*
 * Handles a call notification by showing a call. An incoming call that is not yet ongoing is shown
 * through its root call, and call-info updates are ignored.
 */
package call.notification

import app.call2.CallInfo
import call.Call
import com.calmevo.collaboration_suite_utils.ContextRetainer

internal class DefaultCallNotificationListener : CallNotificationListener {

    override fun notifyCall(call: Call, isIncoming: Boolean, isOngoing: Boolean) {
        val callToShow = if (!isIncoming || isOngoing) call
        else call.getRootCall()
        callToShow.show(ContextRetainer.context)
    }

    override fun notifyCallInfo(callInfo: CallInfo, callType: CallType, notificationStyle: NotificationStyle) {
    }
}
