/*
 * An androidx.startup initializer that keeps the application context in a static field for later
 * reads and starts LifecycleStateObserver. Reading context before create or setContext runs
 * throws, because mContext is lateinit.
 */
package com.calmevo.collaboration_suite_utils

import android.annotation.SuppressLint
import android.content.Context
import androidx.startup.Initializer
import com.privator.android_sdk.utils.LifecycleStateObserver

@SuppressLint("StaticFieldLeak")
class ContextRetainer : Initializer<Unit> {

    companion object {
        private lateinit var mContext: Context

        val context: Context get() = mContext
    }

    fun setContext(ctx: Context) {
        // Stores applicationContext rather than the given context, so the static field never holds
        // an Activity.
        mContext = ctx.applicationContext
    }

    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()

    override fun create(context: Context) {
        setContext(context)
        // At the app's start, before any activity: the SDK's foreground is counted from here.
        LifecycleStateObserver.startObserving()
    }
}
