/*
 * Callback told when screen sharing starts or stops, and whether audio is included.
 */
package app.screenshare

import app.screenshare.notification.ScreenShareNotificationConfig

interface ScreenShareListener {
    fun onScreenShare(
        screenShare: ScreenShareNotificationConfig,
        sharing: Boolean,
        withAudio: Boolean
    )
}
