/*
 * Applies user info widget visibility changes. In animated mode it sets the secondary overlay
 * count and may hide featured streams. It also keeps the widget hidden during picture-in-picture.
 */
package app.call.ui

import app.call.controls.CallOverlayCounter
import app.call.controls.setUserInfoVisibilityAnimated
import com.privator.android_sdk.call.PrivatorCallActivity
import com.calmevo.collaboration_suite_phone_ui.call.widgets.CalmevoCallUserInfoWidget

internal class UserInfoVisibilityAction(
    private val animate: Boolean,
    private val widget: CalmevoCallUserInfoWidget,
    private val presenter: CallStreamsPresenter
) : (Boolean) -> Unit {

    override fun invoke(isVisible: Boolean) = onVisibilityChanged(isVisible)

    private fun onVisibilityChanged(isVisible: Boolean) {
        // For example, a visible widget 120px tall sets the count to 120; hiding sets it to 0.
        if (animate) CallOverlayCounter.setSecondaryCount(if (isVisible) widget.height else 0)

        // A fully transparent widget in animated mode also hides featured streams.
        if (widget.alpha == 0f && animate) presenter.updateFeaturedVisibility(false)

        // Showing is reversed in picture-in-picture by animating the widget back out.
        if (isVisible && PrivatorCallActivity.instance?.isInPip == true) {
            widget.setUserInfoVisibilityAnimated(false)
        }
    }
}
