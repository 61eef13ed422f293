package app.launcher

import android.app.Activity
import android.content.Context
import android.content.Intent
import app.chat2.ChatIntentBuilder
import call.CallIntentBuilder
import call2.CallType
import com.privator.android_sdk.call.PrivatorCallActivity
import com.privator.android_sdk.chat.PrivatorChatActivity

class PrivatorLauncherIntent(context: Context, cls: Class<*>) : Intent(context, cls) {

    init {
        // This records the launching Activity's canonical class name, or an empty string when
        // launched from a non-Activity context.
        putExtra("PRIVATOR_LAUNCHER_ACTIVITY_KEY", if (context is Activity) context.javaClass.canonicalName else "")
    }

    companion object Launcher {

        private fun createIntent(context: Context, callType: CallType?) = PrivatorLauncherIntent(context, PrivatorCallActivity::class.java).apply {
            // NEW_TASK is required when starting an activity from a non-Activity context.
            addFlags(FLAG_ACTIVITY_NEW_TASK)
            // CALL_TYPE is only put when a type is given, and it is stored as the type's string
            // form.
            callType?.let { putExtra("CALL_TYPE", it.toString()) }
        }

        /**
         * Create a new call builder for placing an audio call
         */
        @JvmStatic
        @JvmName("audioCall")
        fun audioCall(context: Context) = CallIntentBuilder.create().withIntent(createIntent(context, CallType.AUDIO_ONLY))

        /**
         * Create a new call builder for placing an audio upgradable call
         */
        @JvmStatic
        @JvmName("audioUpgradableCall")
        fun audioUpgradableCall(context: Context) = CallIntentBuilder.create().withIntent(createIntent(context, CallType.AUDIO_UPGRADABLE))

        /**
         * Create a new call builder for placing an audio-video call
         */
        @JvmStatic
        @JvmName("audioVideoCall")
        fun audioVideoCall(context: Context) = CallIntentBuilder.create().withIntent(createIntent(context, CallType.AUDIO_VIDEO))

        /**
         * Create a new chat call builder
         *
         * @param context the launching context
         * @return [ChatIntentBuilder] instance
         */
        @JvmStatic
        @JvmName("chatCall")
        fun chatCall(context: Context) = ChatIntentBuilder.create().setPrivatorIntent(PrivatorLauncherIntent(context, PrivatorChatActivity::class.java).apply {
            // NEW_TASK is set for the same reason as in createIntent, so a non-Activity context
            // can launch the chat.
            addFlags(FLAG_ACTIVITY_NEW_TASK)
        })
    }
}
