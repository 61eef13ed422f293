package videocapture

/**
 * Listener for VideoController state changes.
 * @see [VideoController]
 */
interface VideoStateObserver {
    /**
     * @param state The new state of the [VideoController].
     */
    fun onStateChanged(state: VideoController.State)
}
