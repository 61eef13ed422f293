package screenshare

import com.privator.android_sdk.screen_sharing.notification.ScreenShareForegroundService

/**
 * Control class to handle the screen share foreground service.
 */
internal interface ScreenShareControl {

    /**
     * Exposed on the companion so callers can stop the service without an instance of this
     * interface.
     */
    companion object {
        /**
         * Stop the screen share foreground service.
         */
        fun stopScreenShareForegroundService() {
            ScreenShareForegroundService.stopService()
        }
    }
}
