/*
 * Keeps screen sharing running as a foreground service with an ongoing notification. A start
 * intent with action "ACTION_START_FOREGROUND_SERVICE" copies its extras into the instance fields.
 * buildNotification then turns those fields into a notification: tapping it reopens the call
 * screen, and its stop action broadcasts "STOP_SCREENSHARE" to
 * ScreenSharingNotificationActionsReceiver. The running service is held in the companion's
 * instance from onCreate to onDestroy, which lets stopService end it from outside.
 */
package com.privator.android_sdk.screen_sharing.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import androidx.core.app.NotificationCompat
import app.call.device.compatFlags
import com.privator.android_sdk.call.notification.CallForegroundService
import com.privator.android_sdk.screen_sharing.notification.internal.ScreenSharingNotificationActionsReceiver
import resources.NotificationIcons
import resources.ResourceStrings

internal class ScreenShareForegroundService: Service() {

    companion object {
        /**
         * Set in onCreate and cleared in onDestroy, so it is null whenever no service is running.
         */
        private var instance: ScreenShareForegroundService? = null

        private fun buildNotification(
            context: Context,
            channelId: String,
            channelName: String,
            callNotificationId: Int,
            pendingIntentRequestCode: Int,
            contentText: String,
            smallIconId: Int,
            title: String?,
            color: Int?,
            intentExtras: Bundle?
        ): Notification {
            // Notification channels exist only from Android O onward. On older versions no channel
            // is created, and the compat builder ignores the channel id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationChannel =
                    NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT)
                notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC

                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
                notificationManager!!.createNotificationChannel(notificationChannel)
            }

            //create the notification.
            val notificationBuilder = NotificationCompat.Builder(context, channelId)
                .setAutoCancel(false)
                .setOngoing(true)
                .setVibrate(arrayOf(0L).toLongArray())
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(smallIconId)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

                .setContentTitle(title)
                .setContentText(contentText)
                .setSubText("")
            if (color != null) {
                notificationBuilder.setColor(color)
            }

            // Tapping the notification opens the call screen intent. If createCallIntent returns
            // null, an empty Intent is used instead.
            val showCallIntent = CallForegroundService.createCallIntent(
                context,
                callNotificationId,
                false,
                intentExtras
            )?.apply {
                addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
            } ?: Intent()

            // The two pending intents use request codes one apart. For example,
            // pendingIntentRequestCode 10 gives 11 for the content tap and 10 for the stop
            // broadcast below.
            val showCallActivityTaskId = pendingIntentRequestCode + 1
            val showCallIntentPending = PendingIntent.getActivity(
                context,
                showCallActivityTaskId,
                showCallIntent,
                compatFlags
            )

            notificationBuilder.setContentIntent(showCallIntentPending)

            // The stop broadcast is limited to this app's package. It carries the call
            // notification id plus any caller extras, and ScreenSharingNotificationActionsReceiver
            // handles it by its action.
            val stopIntent = Intent(context, ScreenSharingNotificationActionsReceiver::class.java).apply {
                action = "STOP_SCREENSHARE"
                `package` = context.getPackageName()
                putExtra(
                    "CALL_NOTIFICATION_ID",
                    callNotificationId
                )
                // Caller extras are added after CALL_NOTIFICATION_ID, so a key of the same name in
                // them overwrites that value.
                intentExtras?.let { putExtras(it) }
            }

            val stopIntentPending = PendingIntent.getBroadcast(
                context,
                pendingIntentRequestCode,
                stopIntent,
                compatFlags
            )

            notificationBuilder.addAction(
                0,
                context.resources.getString(ResourceStrings.stopScreenShare),
                stopIntentPending
            )

            return notificationBuilder.build()
        }

        /**
         * Does nothing when no service instance is alive.
         */
        fun stopService() {
            instance?.stopSelfAndForeground()
        }
    }

    private var channelID: String = ""
    private var channelName: String = ""
    private var contentText: String = ""
    private var pendingIntentRequestCode: Int = 0
    private var callNotificationId: Int = 0
    private var smallIconResInt: Int = NotificationIcons.defaultSmallIcon
    private var color: Int? = null
    private var extras: Bundle? = null
    private var title: String? = null

    private fun readIntentExtras(intent: Intent) {
        title = intent.getStringExtra("title")
        contentText = intent.getStringExtra("contentText") ?: ""
        channelName = intent.getStringExtra("channelName") ?: ""
        extras = intent.getBundleExtra("extras")
        // A missing extra keeps the default icon from NotificationIcons.
        smallIconResInt = intent.getIntExtra("smallIconResInt", NotificationIcons.defaultSmallIcon)
        // Zero is read as "no colour", so an explicit 0 (transparent black) leaves the builder's
        // default colour in place.
        color = intent.getIntExtra("color", 0).takeIf { it != 0 }
        callNotificationId = intent.getIntExtra("callNotificationId", 0)
        pendingIntentRequestCode = intent.getIntExtra("pendingIntentRequestCode", 0)
        channelID = intent.getStringExtra("channelID") ?: ""
    }

    private fun showForegroundNotification() {
        startForeground(
            callNotificationId, buildNotification(
                applicationContext,
                channelID,
                channelName,
                callNotificationId,
                pendingIntentRequestCode,
                contentText,
                smallIconResInt,
                title,
                color,
                extras
            )
        )
    }

    fun removeForeground() {
        // Passing true also removes the notification that startForeground posted.
        stopForeground(true)
    }

    fun stopSelfAndForeground() {
        removeForeground()
        stopSelf()
    }

    override fun onBind(intent: Intent): IBinder? {
        throw UnsupportedOperationException("Not yet implemented")
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onDestroy() {
        super.onDestroy()
        instance = null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent leaves the fields and the current notification unchanged.
        intent ?: return super.onStartCommand(intent, flags, startId)

        when(intent.action) {
            "ACTION_START_FOREGROUND_SERVICE" -> {
                // The previous id is saved before readIntentExtras overwrites it. A start with a
                // different callNotificationId first drops the old foreground notification; with
                // the same id, startForeground replaces the notification in place.
                val id = callNotificationId
                readIntentExtras(intent)

                //remove current foreground
                if (callNotificationId != id) removeForeground()
                //add new notification
                showForegroundNotification()
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }
}
