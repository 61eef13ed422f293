package capture

import android.content.Intent

/**
 * The capturers a call publishes: the camera's video capturer and, while the screen is shared, a
 * screen capturer built from the media-projection result. A screen capturer set is published in
 * place of the one set before; a null one ends the share.
 */
interface ScreenVideoCapturer {

    fun setVideoCapturer(capturer: Capturer?)

    /** The camera's capturer of the call. */
    fun defaultVideoCapturer(): Capturer?

    fun setScreenCapturer(capturer: Capturer?)

    /** A capturer of the screen, through the media projection granted by [intent]. */
    fun screenCapturerFrom(intent: Intent): Capturer
}
