package call

import android.content.Context

/**
 * A call as handed to the app's call notification listener, which decides which call to show.
 */
interface Call {

    /**
     * The call this one was started from, or this call itself when it has none.
     */
    fun getRootCall(): Call

    /**
     * Shows the notification of this call.
     */
    fun show(context: Context)
}
