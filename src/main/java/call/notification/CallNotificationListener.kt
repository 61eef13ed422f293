package call.notification

import app.call2.CallInfo
import call.Call

/**
 * Create, show or update the call notification
 */
interface CallNotificationListener {

    /**
     * Notification callback to create, show or update the notification of a call
     * @param call the call
     * @param isIncoming whether the notification refers to an incoming call
     * @param isOngoing whether the notification refers to an ongoing call or not
     */
    fun notifyCall(call: Call, isIncoming: Boolean, isOngoing: Boolean)

    /**
     * Notification callback to create, show or update the notification of a call
     * @param callInfo the call information
     * @param callType the call type
     * @param notificationStyle the notification style
     */
    fun notifyCallInfo(callInfo: CallInfo, callType: CallType, notificationStyle: NotificationStyle)
}
