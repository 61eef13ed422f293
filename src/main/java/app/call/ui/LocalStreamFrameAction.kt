/*
 * Rebinds a featured item's user stream into the full-screen preview when run, passing along
 * renderer state saved from its texture view.
 */
package app.call.ui

import android.view.TextureView
import app.streams.FeaturedStreamItem
import app.call2.isStreamHidden
import app.texture.TextureRendererCache
import com.privator.core_av.view.VideoStreamView

internal class LocalStreamFrameAction(
    private val presenter: CallStreamsPresenter,
    private val item: FeaturedStreamItem,
    private val textureView: TextureView,
    private val videoView: VideoStreamView?
) : () -> Unit {

    override fun invoke() = updateStream()

    internal fun updateStream() {
        // A hidden stream gets null state, so nothing is saved from its texture; videoView must be
        // non-null by the time this runs.
        val state = when {
            !item.streamUserState.stream.isStreamHidden -> TextureRendererCache.obtain(textureView).saveState()
            else -> null
        }
        presenter.bindFullScreenPreview(item.streamUserState, state, videoView!!)
    }
}
