package stats

import org.webrtc.StatsReport
import java.util.concurrent.ConcurrentHashMap

/**
 * The stats sources of the live peer connections, by session id: each one, asked, hands its
 * reports to the given callback.
 */
object MediaManager {

    private val sources = ConcurrentHashMap<String, ((Array<StatsReport>) -> Unit) -> Unit>()

    fun register(sessionId: String, source: ((Array<StatsReport>) -> Unit) -> Unit) {
        sources[sessionId] = source
    }

    fun unregister(sessionId: String) {
        sources.remove(sessionId)
    }

}
