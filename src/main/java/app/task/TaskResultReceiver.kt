/*
 * Turns task-service broadcasts on one action into TaskListener calls. register opens this path
 * and unregister closes it, and both expect the same context. onReceive reads the status,
 * taskClass and data extras to pick the callback.
 */
package app.task

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

internal class TaskResultReceiver(private val mDelegate: TaskListener) : BroadcastReceiver() {
    fun register(context: Context) {
        val filter = IntentFilter(
            "com.privator.android_sdk.taskservice"
        )
        // From API 33 the export flag keeps the receiver private to this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(
                this,
                filter,
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            // Before it, only senders holding the app's signature permission reach it.
            context.registerReceiver(
                this,
                filter,
                "${context.packageName}.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION",
                null
            )
        }
    }

    fun unregister(context: Context) {
        context.unregisterReceiver(this)
    }

    // Forwards the outcome of a task broadcast by the task service to the delegate
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) return
        if (intent.action != null && "com.privator.android_sdk.taskservice" == intent.action) {
            // All three extras must be present, because a missing one makes !! throw inside
            // onReceive.
            val action = intent.getStringExtra("status")!!
            val taskClass = intent.getStringExtra("taskClass")!!
            val data = intent.getBundleExtra("data")!!
            // On taskError the listener gets the inner cause of the serialized exception, and any
            // status other than the two shown calls nothing.
            if ("taskError" == action) {
                val cause = intent.getSerializableExtra("exception") as Exception
                mDelegate.onTaskError(context, taskClass, data, cause.cause!!)
            } else if ("taskSuccess" == action) mDelegate.onTaskSuccess(context, taskClass, data)
        }
    }
}
