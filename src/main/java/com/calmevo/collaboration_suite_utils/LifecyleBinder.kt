/*
 * Forwards each lifecycle event of a FragmentActivity to a LifecycleEvents callback. An anonymous
 * observer does this: it implements both LifecycleObserver and LifecycleEvents, and each annotated
 * method calls the matching method of the callback. An observer added after the activity has moved
 * on is brought up to its current state. So binding late can deliver the earlier events at once.
 */
package com.calmevo.collaboration_suite_utils

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import app.support.LifecycleEvents

object LifecyleBinder {

    fun bind(activity: FragmentActivity, lifecycleEvents: LifecycleEvents) {
        activity.lifecycle.addObserver(
            object : LifecycleObserver, LifecycleEvents {

                @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
                override fun create() {
                    lifecycleEvents.create()
                }

                @OnLifecycleEvent(Lifecycle.Event.ON_START)
                override fun start() {
                    lifecycleEvents.start()
                }

                @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
                override fun resume() {
                    lifecycleEvents.resume()
                }

                @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                override fun pause() {
                    lifecycleEvents.pause()
                }

                @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
                override fun stop() {
                    lifecycleEvents.stop()
                }

                @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                override fun destroy() {
                    lifecycleEvents.destroy()
                    // Forwards destroy first, then detaches. The activity's lifecycle then stops
                    // holding this observer and, through it, the callback.
                    activity.lifecycle.removeObserver(this)
                }
            }
        )
    }
}
