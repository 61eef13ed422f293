package app.insets

import android.graphics.Rect
import android.view.View
import androidx.core.graphics.h_2
import androidx.core.view.j3_2
import androidx.core.view.y0_2
import app.listeners.HostEventListener
import app.support.LifecycleEvents
import com.calmevo.collaboration_suite_utils.LifecyleBinder

class WindowInsetsObserver(
    finished: (() -> Unit)?,
) : InsetsObserver {

    private var finishedCallback: (() -> Unit)? = finished

    private var observers: MutableList<Pair<HostEventListener, Boolean>> = mutableListOf()

    /**
     * Built from an empty Rect until the first real insets arrive, so early observers get these.
     */
    private var insets: h_2 = h_2.c(Rect())

    override fun flush() = notifyInsetsChanged()

    override fun addObserver(observer: HostEventListener, removeOnInsetChanged: Boolean) = apply {
        // A repeated add is ignored and keeps the first removeOnInsetChanged flag.
        if (observers.any { it.first == observer }) return@apply
        observers.add(observer to removeOnInsetChanged)
        // New observers get the current insets at once, so a one-shot observer is pruned right
        // here.
        applyObserverDefaults(observer)
        pruneObservers()
    }

    override fun removeObserver(observer: HostEventListener) = apply {
        observers = observers.filter { it.first != observer }.toMutableList()
    }

    fun bindTo(activity: androidx.fragment.app.h_2) = apply {
        LifecyleBinder.bind(
            activity,
            object : LifecycleEvents {
                override fun create() {}

                // When the activity is destroyed, observers are cleared and finishedCallback runs.
                override fun destroy() = release()

                override fun pause() {}

                override fun resume() {}

                override fun start() {}

                override fun stop() {}
            }
        )

        val decorView = activity.window!!.decorView
        if (y0_2.W(decorView))
            decorView.requestApplyInsets()
        else decorView.addOnAttachStateChangeListener(
            object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(view: View) {
                    // The listener removes itself first, so insets are requested on the first
                    // attach only.
                    decorView.removeOnAttachStateChangeListener(this)
                    decorView.requestApplyInsets()
                }

                override fun onViewDetachedFromWindow(view: View) {}
            }
        )

        y0_2.H0(decorView, this::applyInsets)
    }

    private fun applyInsets(view: View, windowInsets: j3_2): j3_2 {
        val newInsets = h_2.a(
            windowInsets.f(j3_2.m_2.e()),
            windowInsets.f(j3_2.m_2.a())
        )

        // Unchanged insets skip notifying, so observers only hear of real changes.
        if (insets == newInsets) return j3_2.b

        insets = newInsets
        notifyInsetsChanged()
        pruneObservers()

        return j3_2.b
    }

    private fun release() {
        observers.clear()
        // The callback is nulled after running, so a second release does not call it again.
        finishedCallback?.invoke()
        finishedCallback = null
    }

    private fun applyObserverDefaults(observer: HostEventListener) {
        // Field order used throughout: b is top, a left, c right, d bottom.
        observer.onTopInset(insets.b)
        observer.onLeftInset(insets.a)
        observer.onRightInset(insets.c)
        observer.onBottomInset(insets.d)
    }

    private fun notifyInsetsChanged() {
        // Every observer gets all four insets, then one-shot observers are dropped.
        observers.forEach { applyObserverDefaults(it.first) }

        pruneObservers()
    }

    // Drops the observers that asked to be removed once insets were applied to them
    private fun pruneObservers() {
        observers = observers.filter { !it.second }.toMutableList()
    }
}
