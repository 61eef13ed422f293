/*
 * Keeps one ZoomController per TextureView through weak references, so cached controllers can
 * still be garbage collected.
 */
package app.texture

import android.view.TextureView
import java.lang.ref.WeakReference

internal object TextureRendererCache {

    private val renderers = mutableListOf<WeakReference<ZoomController>>()

    fun obtain(textureView: TextureView, updateListener: TransformListener? = null): ZoomController {
        // Cleared references stay listed but never match, since get() returns null; the listener
        // applies only on creation.
        var renderer: ZoomController? = renderers.find { it.get()?.view == textureView }?.get()

        if (renderer == null) {
            renderer = ZoomController(textureView, transformationListener = updateListener)
            renderers.add(WeakReference(renderer))
        }

        return renderer
    }

}
