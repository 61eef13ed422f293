/*
 * Process-wide store of WebRTC media sources by string key, with each access synchronized on this
 * object.
 */
package app.media.sources

import java.util.concurrent.ConcurrentHashMap
import org.webrtc.MediaSource

object MediaSourceCache {
    private val sources = ConcurrentHashMap<String, MediaSource>()

    @Synchronized
    fun takeSource(key: String): MediaSource? = sources.remove(key)

    @Synchronized
    fun putSource(key: String, source: MediaSource) {
        // Overwrites any source already stored under this key.
        sources[key] = source
    }

    @Synchronized
    fun getSource(key: String): MediaSource? = sources[key]

}
