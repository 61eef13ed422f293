/*
 * Gives call notifications shared defaults, deriving notification id, request code and channel id
 * from the subclass's simple name, so each subclass gets its own channel and can override icon and
 * color.
 */
package notification

import android.os.Bundle
import app.bridge.AbstractModuleHolder
import call.notification.CallNotification
import resources.NotificationIcons

internal abstract class BaseNotification(open val title: String?, open val extras: Bundle?): AbstractModuleHolder<Any, CallNotification>(), CallNotification {

    /**
     * Both ids hash the same simple name, so they are equal unless a subclass overrides one.
     */
    protected open val notificationId = javaClass.simpleName.hashCode()
    protected open val requestCode = javaClass.simpleName.hashCode()

    protected open val smallIcon: Int = NotificationIcons.defaultSmallIcon
    protected open val color: Int? = null

    val channelId: String
        get() = "com.privator.android_sdk.notification_channel_${javaClass.simpleName}"
}
