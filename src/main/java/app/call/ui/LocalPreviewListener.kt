/*
 * Drives the small local preview and big local stream from the local camera view's lifecycle.
 * onStarted lays the preview out at 0.01 alpha unless featured streams are shown.
 * onFirstFrameRendered reveals it, then takes one of three paths. With featured streams visible it
 * reports the preview hidden. When the big local stream is attached and rendering, with no small
 * preview, no streams to show, the activity resumed and no picture-in-picture, it animates that
 * stream to fit, marks the presenter active and reports ready. Otherwise it reports ready,
 * refreshes featured streams and runs the hide callback.
 */
package app.call.ui

import android.view.TextureView
import android.view.View
import androidx.core.view.ViewCompat
import animation.AnimationRunner
import app.texture.TextureRendererCache
import app.ui.utils.ContextUtils
import app.video.view.ViewObserver
import com.privator.android_sdk.call.PrivatorCallActivity
import com.privator.android_sdk.call.ui.SmallLocalPreview
import com.privator.core_av.view.VideoStreamView
import resources.R

internal class LocalPreviewListener(private val presenter: CallStreamsPresenter) : ViewObserver {

    private object NoOpAction : () -> Unit {
        override fun invoke() {}
    }

    override fun onFrameResolutionChanged(width: Int, height: Int, rotation: Int) = Unit

    override fun onPaused() = Unit

    override fun onStarted() {
        val rootView = getRootView(presenter) ?: return
        // While featured streams are on screen the preview is left untouched.
        if (presenter.featuredVisible) return

        // Nearly transparent: the preview is laid out but not seen until the first frame
        rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview)?.alpha = 0.01f
        // Visibility changes only when the activity exists and is not in picture-in-picture; a
        // null instance leaves it as it was.
        if (PrivatorCallActivity.instance?.isInPip == false) {
            rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview)?.visibility = View.VISIBLE
        }

        // The inner stream view is also made visible but faint, so it can render frames before the
        // reveal.
        rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview)?.run {
            streamView?.alpha = 0.01f
            streamView?.visibility = View.VISIBLE
        }
    }

    override fun onReleased() = Unit

    override fun onFirstFrameRendered() {
        // Unlike onStarted, this path requires the root view and throws when it is missing.
        val rootView = getRootView(presenter)!!
        rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview)?.let { AnimationRunner.reveal(it) }
        // Featured streams take priority, so the preview is reported hidden and nothing else runs.
        if (presenter.featuredVisible) {
            getCallHandler(presenter)?.onPreviewHidden()
            return
        }

        // A null activity instance counts as resumed and not in picture-in-picture. A missing big
        // stream view gives a null parent, which fails the check.
        if (
            !isSmallPreviewEnabledOf(presenter) && !canShowStreams(presenter) &&
            PrivatorCallActivity.instance?.isActivityResumed != false &&
            PrivatorCallActivity.instance?.isInPip != true &&
            rootView.findViewById<VideoStreamView>(R.id.big_local_stream)?.parent != null &&
            rootView.findViewById<VideoStreamView>(R.id.big_local_stream)?.isRendering != false
        ) {

            // A pinned layout keeps its current arrangement.
            if (!presenter.pinned)
                refreshLayout2(presenter)

            // The zoom controller belongs to the big stream's texture and is animated to fit after
            // styling, with no completion work.
            val zoomCtrl = TextureRendererCache.obtain(
                rootView.findViewById<VideoStreamView>(R.id.big_local_stream)!!
                    .findViewById<TextureView>(R.id.video)!!
            )
            rootView.findViewById<SmallLocalPreview>(R.id.small_local_preview)!!.alpha = 1.0f
            // 16dp corners and 8dp elevation make the big stream look like a floating card.
            rootView.findViewById<VideoStreamView>(R.id.big_local_stream)?.cornerRadius = ContextUtils.dpToPx(rootView.context, 16f).toFloat()
            rootView.findViewById<VideoStreamView>(R.id.big_local_stream)?.let {
                ViewCompat.setElevation(it, ContextUtils.dpToPx(rootView.context, 8f).toFloat())
            }
            zoomCtrl.animateToFit(CallStreamsPresenter.animationDuration, NoOpAction)

            // The active flag is set before the refresh so the streams view is rebuilt with it.
            presenter.active = true
            presenter.refreshStreamsView()
            getCallHandler(presenter)?.onPreviewReady()
            return
        }

        // Fallback for every case the condition rejects.
        getCallHandler(presenter)?.onPreviewReady()
        onFeaturedRefresh(presenter)
        presenter.onHideCallback.invoke()
    }
}
