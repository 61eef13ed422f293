package ui

import android.app.Activity
import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.FocusFinder
import android.view.inputmethod.InputMethodManager
import androidx.recyclerview.widget.RecyclerView

/** The adapter position of the list item holding the focus, null when none does. */
fun findFocusedPosition(recyclerView: RecyclerView): Int? {
    val item = recyclerView.focusedChild ?: return null
    return recyclerView.getChildAdapterPosition(item).takeIf { it != RecyclerView.NO_POSITION }
}

/** The view the focus moves to from the focused one in [root] for the arrow or tab [keyCode]. */
fun findNextFocusView(context: Context, keyCode: Int, root: ViewGroup): View? {
    val direction = when (keyCode) {
        KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP
        KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
        KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT
        KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT
        else -> View.FOCUS_FORWARD
    }
    return FocusFinder.getInstance().findNextFocus(root, root.findFocus(), direction)
}

/** Hides the soft keyboard of the activity's window; [clearFocus] also takes the focus off the field. */
fun Activity.hideKeyboard(clearFocus: Boolean) {
    val focused = currentFocus ?: window.decorView
    (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(focused.windowToken, 0)
    if (clearFocus) currentFocus?.clearFocus()
}
