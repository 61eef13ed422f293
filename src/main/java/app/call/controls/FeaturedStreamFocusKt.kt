/*
 * Makes focus on a featured stream's user info buttons show the user info, and loss of focus hide
 * it, animating the change and then reporting the focus to the caller. Both buttons share one
 * handler, which acts only while the call screen is in the foreground and the stream's video view
 * is visible.
 */
package app.call.controls

// Split out of PointerViewsKt.kt: the focus listeners of a FeaturedStreamItem's user info.

import android.view.View
import android.view.ViewGroup
import app.R
import app.call2.isStreamHidden
import app.streams.FeaturedStreamItem
import com.privator.android_sdk.activities.BaseCallActivity
import com.privator.core_av.view.VideoStreamView
import com.calmevo.collaboration_suite_phone_ui.call.widgets.CalmevoCallUserInfoWidget

internal fun CalmevoCallUserInfoWidget.bindFocusListeners(
    featuredStreamItem: FeaturedStreamItem,
    callback: (Boolean) -> Unit
) {
    val focusCallback: (Boolean) -> Unit = { hasFocus ->
        if (BaseCallActivity.isInForeground()) {
            cancelAnimation()
            // The widget's parent must be a ViewGroup (the stream's container); the cast throws
            // otherwise.
            val videoStreamContainer = parent as ViewGroup
            val videoStreamView = videoStreamContainer.findViewById<VideoStreamView>(R.id.stream_view)
            // When the stream is hidden or its view is not visible, the focus change leaves the
            // user info as it is and the callback is not called.
            if (!featuredStreamItem.userStream.stream.isStreamHidden && videoStreamView?.visibility == View.VISIBLE) {
                setUserInfoVisibilityAnimated(hasFocus, {
                    if (!hasFocus) setOnFocusChangeListener(null)
                    fullscreenActionButton?.isFocusable = it
                    callback(hasFocus)
                }, false)
            }
        }
    }

    fullscreenActionButton?.setOnFocusChangeListener { _, hasFocus -> focusCallback(hasFocus) }

    backButton?.setOnFocusChangeListener { _, hasFocus -> focusCallback(hasFocus) }
}
