/*
 * Keeps a process-wide map of SurfaceTextureHelper instances by key; every access is synchronized
 * on the object.
 */
package app.media.sources

import java.util.concurrent.ConcurrentHashMap
import org.webrtc.SurfaceTextureHelper

object SurfaceTextureHelperRegistry {

    private val surfaceTextureHelpers = ConcurrentHashMap<String, SurfaceTextureHelper>()

    /**
     * Removes the helper, so each stored helper is handed out at most once.
     */
    fun takeHelper(key: String): SurfaceTextureHelper? = synchronized(this) {
        surfaceTextureHelpers.remove(key)
    }

    /**
     * Replaces any helper already stored under the key.
     */
    fun putHelper(key: String, helper: SurfaceTextureHelper) = synchronized(this) {
        surfaceTextureHelpers[key] = helper
    }

    fun getHelper(key: String): SurfaceTextureHelper? = synchronized(this) {
        surfaceTextureHelpers[key]
    }

}
