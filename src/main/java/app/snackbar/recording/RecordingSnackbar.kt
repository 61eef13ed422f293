package app.snackbar.recording

import android.view.View
import app.R
import app.snackbar.AppSnackbar

/**
 * The snackbars that tell the call's recording started, ended or failed.
 */
object RecordingSnackbar {

    enum class Type(val title: Int) {
        TYPE_STARTED(R.string.call_recording_started),
        TYPE_ENDED(R.string.call_recording_ended),
        TYPE_ERROR(R.string.call_recording_error)
    }

    fun make(view: View, type: Type, duration: Int): AppSnackbar =
        AppSnackbar.make(view, duration).setTitle(view.resources.getString(type.title))
}
