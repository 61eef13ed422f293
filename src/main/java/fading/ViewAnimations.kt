package fading

import android.view.View
import app.support.CachedPropertyDelegate
import fade.Fadable

/**
 * The view each fadable layout fades: a cover over the layout's content that is opaque while the
 * layout is faded out and transparent while it is faded in.
 */
object ViewAnimations {

    private val fadingViews = CachedPropertyDelegate { _: Fadable<*> -> null as View? }

    private var Fadable<*>.faded: View? by fadingViews

    /**
     * The view [layout] fades, null when none is set.
     */
    fun getFadingView(layout: Fadable<*>): View? = layout.faded

    /**
     * Makes [view] the one [layout] fades; null leaves the layout without one.
     */
    fun setFadingView(layout: Fadable<*>, view: View?) {
        layout.faded = view
    }
}
