package app.support

/**
 * Lifecycle callbacks of a host activity, one per lifecycle event
 * (see com.calmevo.collaboration_suite_utils.LifecyleBinder).
 */
interface LifecycleEvents {
    fun create()
    fun start()
    fun resume()
    fun pause()
    fun stop()
    fun destroy()
}
