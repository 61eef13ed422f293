/*
 * Keeps the larger of the system-bar and display-cutout insets for an activity's decor view and
 * sends each side to registered observers. bindTo ties release to the activity's destroy and
 * routes inset changes into applyInsets. applyInsets stores each new value and notifies every
 * observer. flush and addObserver also send the stored value, and each send drops observers
 * flagged removeOnInsetChanged.
 */
package app.insets

import android.graphics.Rect
import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.ViewCompat
import app.listeners.HostEventListener
import app.support.LifecycleEvents
import com.calmevo.collaboration_suite_utils.LifecyleBinder

class WindowInsetsObserver(
    finished: (() -> Unit)?,
) : InsetsObserver {

    private var finishedCallback: (() -> Unit)? = finished

    /**
     * Pairs each listener with its removeOnInsetChanged flag; a listener appears at most once.
     */
    private var observers: MutableList<Pair<HostEventListener, Boolean>> = mutableListOf()

    /**
     * Starts at zero on all sides, so observers added before the first dispatch receive 0.
     */
    private var insets: Insets = Insets.of(Rect())

    override fun flush() = notifyInsetsChanged()

    override fun addObserver(observer: HostEventListener, removeOnInsetChanged: Boolean) = apply {
        if (observers.any { it.first == observer }) return@apply
        observers.add(observer to removeOnInsetChanged)
        applyObserverDefaults(observer)
        // A one-shot observer is removed right here, having already received the current insets.
        pruneObservers()
    }

    override fun removeObserver(observer: HostEventListener) = apply {
        observers = observers.filter { it.first != observer }.toMutableList()
    }

    fun bindTo(activity: androidx.fragment.app.FragmentActivity) = apply {
        LifecyleBinder.bind(
            activity,
            object : LifecycleEvents {
                override fun create() {}

                override fun destroy() = release()

                override fun pause() {}

                override fun resume() {}

                override fun start() {}

                override fun stop() {}
            }
        )

        // Throws if the activity has no window.
        val decorView = activity.window!!.decorView
        // An unattached view waits until it is attached, then removes this one-shot listener and
        // requests insets.
        if (ViewCompat.isAttachedToWindow(decorView))
            decorView.requestApplyInsets()
        else decorView.addOnAttachStateChangeListener(
            object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(view: View) {
                    decorView.removeOnAttachStateChangeListener(this)
                    decorView.requestApplyInsets()
                }

                override fun onViewDetachedFromWindow(view: View) {}
            }
        )

        ViewCompat.setOnApplyWindowInsetsListener(decorView, this::applyInsets)
    }

    private fun applyInsets(view: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        val newInsets = Insets.max(
            windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()),
            windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout())
        )

        // Unchanged insets skip notifying, so one-shot observers stay registered.
        if (insets == newInsets) return WindowInsetsCompat.CONSUMED

        insets = newInsets
        notifyInsetsChanged()
        pruneObservers()

        return WindowInsetsCompat.CONSUMED
    }

    private fun release() {
        observers.clear()
        // Clearing the callback after invoking it means a second release cannot call it again.
        finishedCallback?.invoke()
        finishedCallback = null
    }

    private fun applyObserverDefaults(observer: HostEventListener) {
        observer.onTopInset(insets.top)
        observer.onLeftInset(insets.left)
        observer.onRightInset(insets.right)
        observer.onBottomInset(insets.bottom)
    }

    private fun notifyInsetsChanged() {
        observers.forEach { applyObserverDefaults(it.first) }

        pruneObservers()
    }

    // Drops the observers that asked to be removed once insets were applied to them
    private fun pruneObservers() {
        observers = observers.filter { !it.second }.toMutableList()
    }
}
