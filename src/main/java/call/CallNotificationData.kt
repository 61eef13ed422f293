package call

import android.content.Context
import android.os.Bundle
import app.call2.CallInfo
import app.launcher.PrivatorLauncherIntent
import call.notification.CallNotificationListener
import call2.Call2
import notification.IncomingCallNotification
import sdk.client.PrivatorSDK

/**
 * A call whose notification is being prepared: its info, the intent that opens it, the call it was
 * started from (null for none), the ongoing [Call2] and the listener that is told about it.
 */
internal class CallNotificationData(
    callInfo: CallInfo,
    private val launcherIntent: PrivatorLauncherIntent,
    private val rootCall: Call?,
    ongoingCall: Call2,
    private val listener: CallNotificationListener
) : CallModel(ongoingCall, callInfo), Call {

    /** The participants' names, once resolved; the notification's title. */
    var title: String? = null
        private set

    fun setCallInfo(title: String?) {
        this.title = title
    }

    override fun getRootCall(): Call = rootCall?.getRootCall() ?: this

    /**
     * Shows an incoming call's notification, which opens the call with the launcher intent's extras; an outgoing call
     * has the call module's call notification.
     */
    override fun show(context: Context) {
        if (callInfo.direction == Call2.CallDirection.OUTGOING) return PrivatorSDK.getInstance().callModule?.startForegroundServices() ?: Unit
        IncomingCallNotification(title, launcherIntent.extras ?: Bundle()).show()
    }
}
