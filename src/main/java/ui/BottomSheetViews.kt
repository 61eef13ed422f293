package ui

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.FragmentActivity

/** The fragment activity of [context], if it is one or wraps one. */
fun findFragmentActivity(context: Context): FragmentActivity? = context.findFragmentActivity()

/** The whiteboard sheet's style id the theme gives to [attr], 0 when the theme sets none. */
internal fun Context.getBottomSheetWhiteboardStyleId(attr: Int): Int = styleOf(attr)

/** The text editor's style id the theme gives to [attr], 0 when the theme sets none. */
internal fun Context.getBottomSheetTextEditorStyleId(attr: Int): Int = styleOf(attr)

private fun Context.styleOf(attr: Int): Int {
    val value = TypedValue()
    return if (theme.resolveAttribute(attr, value, true)) value.resourceId else 0
}

/** Hides the soft keyboard shown for this view's window; [clearFocus] also takes the focus off the view. */
fun View.hideKeyboard(clearFocus: Boolean) {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(windowToken, 0)
    if (clearFocus) clearFocus()
}

fun View.setVisible() {
    visibility = View.VISIBLE
}
