package com.privator.android_sdk.tasks.taskservice

import android.app.IntentService
import android.content.Intent
import android.os.Bundle
import android.os.PowerManager
import app.task.BackgroundTask

/**
 * A service responsible to run a [BackgroundTask]
 *
 * @suppress
 */
internal class TaskService : IntentService(TaskService::class.java.simpleName) {

    companion object {
        /**
         * The action of the broadcasts reporting the status of a task.
         */
        const val ACTION_TASK_READY = "com.privator.android_sdk.taskservice"
    }

    /**
     * This is held from onCreate until onDestroy, across every queued intent.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * Broadcast a task status message.
     *
     * @param taskClass the class of the task that fires the message.
     * @param data An optional bundle given back by the task.
     * @param status The status of the task
     * @param error An exception fired by the task, in case of errors.
     *
     * @suppress
     */
    private fun sendTaskBroadcast(taskClass: String, data: Bundle?, status: String, error: Throwable?) {
        val intent = Intent(ACTION_TASK_READY)
                .putExtra("taskClass", taskClass)
                .putExtra("status", status)
        if (data != null) intent.putExtra("data", data)
        if (error != null) intent.putExtra("exception", error)
        // Limits delivery to receivers in this app's package.
        intent.`package` = packageName
        sendBroadcast(intent)
    }

    override fun onCreate() {
        super.onCreate()
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TaskService::class.java.name)
        wakeLock?.let {
            // Without reference counting, a single release frees the lock however often it was
            // acquired.
            it.setReferenceCounted(false)
            if (!it.isHeld) {
                it.acquire()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        wakeLock?.takeIf { it.isHeld }?.release()
    }

    override fun onHandleIntent(intent: Intent?) {
        if (intent == null) return

        val taskClassName = intent.action
        // The action holds the fully qualified BackgroundTask class name. Tasks are built
        // reflectively and need a public no-argument constructor.
        if (taskClassName == null || taskClassName.isEmpty()) return

        // errors are broadcast only when the task was ready
        var taskReady = true
        try {
            val superClass = BackgroundTask::class.java
            val clazz = Class.forName(taskClassName)
            if (!superClass.isAssignableFrom(clazz))
                throw IllegalArgumentException("${clazz.name} must extend ${BackgroundTask::class.java.name}")

            val task = clazz.newInstance() as BackgroundTask
            taskReady = task.isReady()
            task.handleIntent(intent)

            sendTaskBroadcast(taskClassName, task.execute(this), "taskSuccess", null)
        } catch (t: Throwable) {
            var error = t
            // Failures while loading, constructing or checking the class are still broadcast,
            // because taskReady starts as true.
            if (!taskReady) return
            if (error is RuntimeException) {
                // A RuntimeException is unwrapped to its cause. For example, a wrapped IOException
                // reaches listeners as Exception(IOException).
                error = error.cause ?: error
            }
            val ex = Exception(error)
            sendTaskBroadcast(taskClassName, intent.extras, "taskError", ex)
        }

    }
}
