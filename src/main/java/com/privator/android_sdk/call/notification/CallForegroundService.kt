/*
 * Runs the call notification as a foreground service. The companion's helpers pack the
 * notification's fields into intent extras and start this service, or the screen share service
 * when the screen is shared. onStartCommand rebuilds the notification from those extras, enters
 * the foreground and publishes that in foregroundState. An observer on the SDK's ongoing call
 * removes the notification and stops the service when the call ends or fails. The extra keys
 * written in createNotification must match those read in buildNotification and by the screen share
 * service.
 */
package com.privator.android_sdk.call.notification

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
import app.webrtc.session.RoomToken
import call2.Call2
import call2.CallBaseException
import call2.CallEventsObserver
import com.calmevo.collaboration_suite_utils.ContextRetainer
import com.privator.android_sdk.screen_sharing.notification.ScreenShareForegroundService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import resources.R
import sdk.client.PrivatorSDK

/**
 * Foreground service that keeps the call alive while its notification is shown. Screen sharing
 * notifications are handed to [ScreenShareForegroundService].
 */
internal class CallForegroundService : Service() {

    /**
     * This state lives in the companion, so it outlives each service instance; callEndObserver
     * lets a later start replace the observer an earlier start registered.
     */
    companion object {
        /** Name of the call screen; it is started by name so the notification needs no screen class. */
        private const val CALL_ACTIVITY = "com.privator.android_sdk.call.PrivatorCallActivity"

        /** Receiver of the notification's decline action, named like the call screen. */
        private const val ACTIONS_RECEIVER = "com.privator.android_sdk.call.notification.internal.CallNotificationActionsReceiver"

        /** Whether a call notification is currently held in the foreground. */
        val mutableForegroundState = MutableStateFlow(false)
        /**
         * Collectors get a read-only view of the flag, which is set on entering the foreground and
         * cleared on stop or destroy.
         */
        val foregroundState: StateFlow<Boolean> = mutableForegroundState.asStateFlow()

        /** Observer of the ongoing call's end, registered for the shown call notification. */
        private var callEndObserver: CallEventsObserver? = null

        /**
         * Intent that opens the call screen for the notification [callNotificationId], or null when
         * the app declares no call screen.
         */
        fun createCallIntent(context: Context, callNotificationId: Int, answer: Boolean, extras: Bundle?): Intent? {
            // The screen is named by a string, so this builds even when the app has no such class;
            // the check at the return catches that case.
            val intent = Intent().setClassName(context, CALL_ACTIVITY).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra("CALL_NOTIFICATION_ID", callNotificationId)
                putExtra("AUTOANSWER", answer)
                // These extras are added after the fixed ones, so a bundle key named
                // CALL_NOTIFICATION_ID or AUTOANSWER overrides them.
                extras?.let { putExtras(it) }
            }
            // resolveActivity is null when nothing in the package matches, so callers simply skip
            // the actions that would open the screen.
            return intent.takeIf { it.resolveActivity(context.packageManager) != null }
        }

        /**
         * Shows the call notification in the foreground; while the screen is shared the screen share
         * service holds it.
         */
        fun createNotification(
            ongoing: Boolean,
            channelId: String,
            channelName: String,
            callNotificationId: Int,
            requestCode: Int,
            smallIcon: Int,
            title: String?,
            color: Int?,
            extras: Bundle?,
            useTimer: Boolean,
            contentText: String = "",
            isScreenSharingOngoing: Boolean = false,
            incoming: Boolean = false,
            highPriority: Boolean = false
        ) {
            val context = ContextRetainer.context
            // Both services get the same extras and action, so the screen share service must read
            // these keys too.
            val service = if (isScreenSharingOngoing) ScreenShareForegroundService::class.java else CallForegroundService::class.java
            val intent = Intent(context, service).apply {
                // onStartCommand acts only on this action; any other start leaves the service
                // without a foreground notification.
                action = "ACTION_START_FOREGROUND_SERVICE"
                putExtra("title", title)
                putExtra("contentText", contentText)
                putExtra("channelName", channelName)
                putExtra("channelID", channelId)
                putExtra("extras", extras)
                putExtra("smallIconResInt", smallIcon)
                // The color is only put when non-null, and buildNotification tests hasExtra so
                // that a missing color is not read as 0.
                color?.let { putExtra("color", it) }
                putExtra("callNotificationId", callNotificationId)
                putExtra("pendingIntentRequestCode", requestCode)
                putExtra("ongoing", ongoing)
                putExtra("useTimer", useTimer)
                putExtra("incoming", incoming)
                putExtra("highPriority", highPriority)
            }
            // From Android O on, a service started this way must call startForeground promptly,
            // which onStartCommand does for this action.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent)
            else context.startService(intent)
        }

        /**
         * Shows the incoming call notification in the foreground, with answer and decline actions;
         * a [highPriority] one also opens the call screen over the lock screen.
         */
        fun showCallNotification(
            ongoing: Boolean,
            channelId: String,
            channelName: String,
            callNotificationId: Int,
            requestCode: Int,
            smallIcon: Int,
            title: String?,
            color: Int?,
            extras: Bundle?,
            useTimer: Boolean,
            highPriority: Boolean,
            isScreenSharingOngoing: Boolean
        ) = createNotification(ongoing, channelId, channelName, callNotificationId, requestCode, smallIcon, title, color, extras,
            useTimer, isScreenSharingOngoing = isScreenSharingOngoing, incoming = true, highPriority = highPriority)

        /** Removes the call notification [notificationId] and leaves the foreground. */
        fun stopForegroundNotification(notificationId: Int?) {
            val context = ContextRetainer.context
            // The flag is cleared at once, before the asynchronous stop reaches onDestroy, which
            // clears it again.
            mutableForegroundState.value = false
            context.stopService(Intent(context, CallForegroundService::class.java))
            // With a null id the service stops but no notification is cancelled.
            notificationId?.let {
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(it)
            }
        }
    }

    override fun onBind(intent: Intent): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "ACTION_START_FOREGROUND_SERVICE") {
            // A missing id falls back to 0, and startForeground rejects 0, so callers must pass a
            // non-zero callNotificationId.
            val id = intent.getIntExtra("callNotificationId", 0)
            startForeground(id, buildNotification(intent, id))
            mutableForegroundState.value = true
            val call = PrivatorSDK.getInstance().callModule?.ongoingCall
            // The previous observer is removed from the current ongoing call before a new one is
            // added, so repeated starts leave one observer for this service. With no ongoing call,
            // the new observer is stored but not registered.
            callEndObserver?.let { call?.removeCallEventsObserver(it) }
            callEndObserver = CallEndObserver(id).also { call?.addCallEventsObserver(it) }
        }
        // If the system kills the service it is not recreated, since a restart without the extras
        // could not rebuild the notification.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        mutableForegroundState.value = false
        super.onDestroy()
    }

    /**
     * Once the call connects, its notification becomes the ongoing-call one (the call module's); the end of the
     * call takes its notification [id] away and stops the service.
     */
    private class CallEndObserver(private val id: Int) : CallEventsObserver {
        override fun onRecordingStateChanged(call: Call2, recordingState: Call2.RecordingState) = Unit
        /**
         * The end can arrive both here and as ENDED or FAILED below; each path removes the
         * observer and stops the notification.
         */
        override fun onCallEnded(call: Call2, reason: Call2.CallEndReason) = end(call)
        override fun onCallConnected() = Unit
        override fun onCallStatusChanged(call: Call2, state: Call2.CallState) {
            if (state == Call2.CallState.ENDED || state == Call2.CallState.FAILED) end(call)
            // On CONNECTED the call module is asked to start its foreground services, replacing
            // this notification with the ongoing-call one.
            if (state == Call2.CallState.CONNECTED) PrivatorSDK.getInstance().callModule?.startForegroundServices()
        }
        override fun onCallError(call: Call2, exception: CallBaseException) = Unit
        override fun onCustomEvent(call: Call2, token: RoomToken) = Unit

        private fun end(call: Call2) {
            call.removeCallEventsObserver(this)
            stopForegroundNotification(id)
        }
    }

    private fun buildNotification(intent: Intent, id: Int): Notification {
        val channelId = intent.getStringExtra("channelID") ?: ""
        val highPriority = intent.getBooleanExtra("highPriority", false)
        // The channel is created on every start. Once a channel id exists, Android keeps its
        // importance, so a channel first made at default importance stays at default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(channelId, intent.getStringExtra("channelName") ?: "",
                    if (highPriority) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        // ongoing defaults to true when the extra is missing, whereas useTimer defaults to false.
        val builder = NotificationCompat.Builder(this, channelId)
            .setOngoing(intent.getBooleanExtra("ongoing", true))
            .setSmallIcon(intent.getIntExtra("smallIconResInt", 0))
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setContentTitle(intent.getStringExtra("title"))
            .setContentText(intent.getStringExtra("contentText"))
            .setUsesChronometer(intent.getBooleanExtra("useTimer", false))
        if (intent.hasExtra("color")) builder.setColor(intent.getIntExtra("color", 0))
        val requestCode = intent.getIntExtra("pendingIntentRequestCode", 0)
        val extras = intent.getBundleExtra("extras")
        // Tapping the notification opens the call screen without answering. A high-priority
        // notification also uses it as the full-screen intent.
        createCallIntent(this, id, false, extras)?.let {
            // The show, answer and decline intents use requestCode, +1 and +2; for example, 10
            // gives 10, 11 and 12. The show and answer intents differ only in extras, which
            // PendingIntent matching ignores, so the offsets keep them apart.
            val showCall = PendingIntent.getActivity(this, requestCode, it, compatFlags)
            builder.setContentIntent(showCall)
            if (highPriority) builder.setFullScreenIntent(showCall, true)
        }
        if (intent.getBooleanExtra("incoming", false)) {
            // This priority matters only before Android O; from O on, the channel importance
            // chosen above decides.
            builder.setPriority(if (highPriority) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_LOW)
            // Answer opens the call screen, which answers the call; decline goes to the actions receiver.
            createCallIntent(this, id, true, extras)?.let {
                builder.addAction(0, getString(R.string.call_notification_answer), PendingIntent.getActivity(this, requestCode + 1, it, compatFlags))
            }
            // The decline broadcast is explicit, naming both the receiver class and this app's
            // package. It carries the notification id so the receiver can find the call.
            val decline = Intent().setClassName(this, ACTIONS_RECEIVER).setPackage(packageName)
                .setAction("DECLINE").putExtra("CALL_NOTIFICATION_ID", id)
            builder.addAction(0, getString(R.string.call_notification_decline), PendingIntent.getBroadcast(this, requestCode + 2, decline, compatFlags))
        }
        return builder.build()
    }
}
