/*
 * Events a VideoView sends on the main thread about rendering and frame size.
 */
package app.video.view

interface ViewObserver {
    fun onStarted()
    fun onFrameResolutionChanged(videoFrameWidth: Int, videoFrameHeight: Int, rotation: Int)
    fun onFirstFrameRendered()
    fun onPaused()
    fun onReleased()
}
