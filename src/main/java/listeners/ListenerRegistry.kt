package listeners

import androidx.fragment.app.FragmentActivity
import app.insets.WindowInsetsObserver
import app.listeners.HostEventListener
import java.util.WeakHashMap

/**
 * Views that follow their activity's window insets register here; each activity gets one
 * [WindowInsetsObserver], bound to it, that hands the insets to the registered listeners.
 */
interface ListenerRegistry {
    companion object {
        private val observers = WeakHashMap<FragmentActivity, WindowInsetsObserver>()

        fun register(activity: FragmentActivity, listener: HostEventListener) {
            val observer = observers.getOrPut(activity) {
                WindowInsetsObserver { observers.remove(activity) }.bindTo(activity)
            }
            observer.addObserver(listener, false)
        }

        fun unregister(activity: FragmentActivity, listener: HostEventListener) {
            observers[activity]?.removeObserver(listener)
        }
    }
}
