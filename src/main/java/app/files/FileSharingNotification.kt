package app.files

import android.app.Notification
import android.content.Context
import android.os.Bundle
import resources.NotificationIcons

/**
 * A notification about a shared file.
 *
 * @property context Context
 * @property title String?
 * @property contentText String
 * @property extras Bundle?
 */
abstract class FileSharingNotification(
    val context: Context,
    val title: String?,
    val contentText: String,
    val extras: Bundle?
) : NotificationStyle {

    /**
     * Small icon of the notification, the library's default unless the app sets another.
     */
    var smallIcon: Int = NotificationIcons.defaultSmallIcon

    /**
     * The channel id includes the subclass name, so each notification type gets its own channel.
     */
    val channelId: String
        get() = "com.privator.android_sdk.notification_channel_${javaClass.simpleName}"

    /**
     * Builds the notification and shows it.
     */
    abstract fun build(): Notification
}
