/*
 * Shows an incoming-call notification through the foreground service. Callers may chain setOngoing
 * and setLowPriority before show, which reads both flags when called and uses the priority to pick
 * channel and name suffixes.
 */
package notification

import android.annotation.SuppressLint
import android.os.Bundle
import com.privator.android_sdk.call.notification.CallForegroundService
import sdk.client.PrivatorSDK

internal class IncomingCallNotification(title: String?, extras: Bundle) : BaseNotification(title, extras) {

    /**
     * Uses the current ongoing call's id hash when there is one, otherwise the class-based
     * notificationId, read once at construction.
     */
    private val callNotificationId = PrivatorSDK.instance.callModule?.currentCall?.ongoingCall?.id?.hashCode() ?: notificationId
    /**
     * With no ongoing call both operands are the same hash, so the bitwise OR leaves it unchanged.
     */
    private val flags = callNotificationId or requestCode

    private var ongoing = false
    private var lowPriority = false

    @SuppressLint("WrongConstant")
    override fun show() {
        CallForegroundService.showCallNotification(ongoing,
            "${channelId}${if (lowPriority) "_low_priority_v3" else "_high_priority_v3"}",
            "IncomingCalls${if (lowPriority) "_low_priority" else "_high_priority"}", callNotificationId, flags, smallIcon, title, color, extras, false, !lowPriority, false)
    }

    fun setOngoing(): IncomingCallNotification {
        ongoing = true
        return this
    }

    fun setLowPriority(): IncomingCallNotification {
        lowPriority = true
        return this
    }

    companion object
}
