/*
 * Holds what a screen-share notification needs: the share info, optional extras and title, body
 * text and a listener. All properties are private, and no code here reads them.
 */
package app.screenshare.notification

import android.os.Bundle
import app.screenshare.ScreenShareListener
import screenshare2.ScreenShareInfo

public class ScreenShareNotificationConfig(
	private val screenShareInfo: ScreenShareInfo,
	private val extras: Bundle?,
	private val title: String?,
	private val contentText: String,
	private val screenSharingNotificationListener: ScreenShareListener,
)
