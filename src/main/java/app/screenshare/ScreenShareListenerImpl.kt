/*
 * Implements ScreenShareListener with an onScreenShare that takes no action, so the callback has
 * no effect.
 */
package app.screenshare

import app.screenshare.notification.ScreenShareNotificationConfig

class ScreenShareListenerImpl : ScreenShareListener {
    override fun onScreenShare(
        screenShare: ScreenShareNotificationConfig,
        sharing: Boolean,
        withAudio: Boolean
    ) {
    }
}
