package uiutils

import android.view.View

/** Small view helpers of the chat screen. */
object ViewUtils {
    fun setPaddingBottom(view: View, paddingBottom: Int) {
        view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, paddingBottom)
    }
}
