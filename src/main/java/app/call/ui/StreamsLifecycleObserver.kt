/*
 * Lifecycle observer that acts only on pause: it updates the featured streams container through
 * the presenter and clears the given view's animation.
 */
package app.call.ui

import android.view.View
import app.support.LifecycleEvents
import com.privator.android_sdk.call.ui.FeaturedStreamsView
import resources.R

internal class StreamsLifecycleObserver(
    private val presenter: CallStreamsPresenter,
    private val view: View,
) : LifecycleEvents {

    override fun start() = Unit
    override fun stop() = Unit
    override fun create() = Unit
    override fun destroy() = Unit
    override fun resume() = Unit

    override fun pause() {
        val rootView = getRootView(presenter)!!
        val adapterContainer = rootView.findViewById<FeaturedStreamsView>(R.id.featured_streams)

        // With no featured container, the update is skipped but the animation is still cleared.
        adapterContainer?.let {
            updateViewGroup(presenter, it)
        }
        view.clearAnimation()
    }
}
