/*
 * Records whether the observed lifecycle is between ON_START and ON_STOP in a flag shared by every
 * instance. The flag reads false until a registered instance receives ON_START.
 */
package com.privator.android_chat_sdk.utils

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

internal class ForegroundBackgroundOperationsDispatcher : LifecycleObserver {

    companion object {

        private var isForeground = false

        fun isForeground(): Boolean = isForeground
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onEnterBackground() {
        isForeground = false
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onEnterForeground() {
        isForeground = true
    }

}
