/*
 * Shows a screen-sharing call notification through CallForegroundService on one "_v3" channel,
 * reading the timer option from extras. The constructor lets callers override title, extras, icon
 * and color, which fall back to the base defaults.
 */
package notification

import android.annotation.SuppressLint
import android.os.Bundle
import com.privator.android_sdk.call.notification.CallForegroundService
import resources.NotificationIcons
import sdk.client.PrivatorSDK

internal class ScreenSharingNotification constructor(override val title: String?,
                                                            override val extras: Bundle?,
                                                            override val smallIcon: Int = NotificationIcons.defaultSmallIcon,
                                                            override val color: Int? = null,
                                                            private val isScreenSharingOngoing: Boolean? = false) : BaseNotification(title, extras) {

    /**
     * Uses the ongoing call's id hash when there is one, otherwise the class-based notificationId.
     */
    private val callNotificationId = PrivatorSDK.instance.callModule?.currentCall?.ongoingCall?.id?.hashCode() ?: notificationId
    private val callRequestCode = callNotificationId or requestCode

    @SuppressLint("WrongConstant")
    override fun show() {
        // A missing "useTimer" key and null extras both yield false.
        val useTimer = extras?.getBoolean("useTimer") ?: false
        // isScreenSharingOngoing defaults to false, but an explicit null makes the !! throw here.
        CallForegroundService.createNotification(false, "${channelId}_v3", "Calls", callNotificationId, callRequestCode, smallIcon, title, color, extras, useTimer, isScreenSharingOngoing = isScreenSharingOngoing!!)
    }
}
