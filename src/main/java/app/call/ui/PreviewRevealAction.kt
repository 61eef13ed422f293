/*
 * Shows the small local preview. It brings its container to the front, makes the inner stream
 * opaque, sets the preview's own alpha and refreshes layout and call info. Then it starts
 * rendering or runs the reveal animation. notifyIfFrameReady forwards onFirstFrameRendered to the
 * presenter's item listener only if the small stream is already rendering.
 */
package app.call.ui

import android.view.View
import animation.AnimationRunner
import animation.findContainer
import com.privator.android_sdk.call.PrivatorCallActivity
import com.privator.android_sdk.call.ui.SmallLocalPreview
import com.privator.core_av.view.VideoStreamView
import resources.R

internal class PreviewRevealAction(
    private val preview: SmallLocalPreview,
    private val presenter: CallStreamsPresenter
) : () -> Unit {
    companion object {
        /**
         * When the stream is not yet rendering, nothing is sent from here.
         */
        internal fun notifyIfFrameReady(preview: SmallLocalPreview, presenter: CallStreamsPresenter) {
            if (preview.findViewById<VideoStreamView>(R.id.small_local_stream)!!.isRendering) {
                presenter.itemListener.onFirstFrameRendered()
            }
        }
    }

    override fun invoke() = setupPreview()

    private fun setupPreview() {
        preview.findContainer()?.bringToFront()
        preview.findViewById<VideoStreamView>(R.id.small_local_stream)!!.visibility = View.VISIBLE
        preview.findViewById<VideoStreamView>(R.id.small_local_stream)!!.alpha = 1.0f
        // At 0.01 the preview stays laid out but unseen while the big local stream is attached;
        // otherwise it is fully opaque.
        preview.alpha = if (preview.rootView!!.findViewById<VideoStreamView>(R.id.big_local_stream)?.parent != null) 0.01f else 1.0f
        preview.visibility = View.VISIBLE
        // Picture-in-picture overrides the value above, keeping the preview faint.
        if (PrivatorCallActivity.instance?.isInPip == true)
            preview.alpha = 0.01f

        updateLayout(presenter)
        refreshCallInfo(presenter)

        val streamView = preview.findViewById<VideoStreamView>(R.id.small_local_stream)!!
        when {
            // A stopped stream is started and checked one message-queue turn later; a rendering
            // one is revealed at once.
            !streamView.isRendering ->  {
                streamView.startRendering(getViewModel(presenter).stream)
                streamView.post { notifyIfFrameReady(preview, presenter) }
            }
            else -> AnimationRunner.reveal(preview)
        }
    }
}
