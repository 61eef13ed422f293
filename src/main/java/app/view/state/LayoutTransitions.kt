package app.view.state

import android.view.ViewGroup
import androidx.transition.TransitionManager

/**
 * Animates the next layout change of a view group, e.g. a child shown or hidden.
 */
internal object LayoutTransitions {
    fun begin(layout: ViewGroup) = TransitionManager.beginDelayedTransition(layout)
}
