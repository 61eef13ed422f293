package userstream

import android.util.Rational
import app.call2.StreamUserState

/**
 * Records the aspect ratio of the video the stream shows now.
 */
fun StreamUserState.setCurrentVideoRational(rational: Rational) {
    currentVideoRational = rational
}
