package animation

import android.view.View
import app.call.ui.CallStreamsPresenter
import com.privator.android_sdk.call.ui.SmallLocalPreview
import fade.Fadable

/**
 * Runs the call screen's view animations.
 */
internal object AnimationRunner {

    /**
     * Fades [preview] and its stream view in, from the alpha they have to fully opaque.
     */
    fun reveal(preview: SmallLocalPreview) {
        listOf(preview, preview.streamView).forEach {
            it.animate().alpha(1f).setDuration(CallStreamsPresenter.animationDuration).start()
        }
    }
}

/**
 * The fadable layout this view is drawn in: the view itself when it is one.
 */
internal fun View.findContainer(): View? {
    var view: View? = this
    while (view != null && view !is Fadable<*>) view = view.parent as? View
    return view
}
