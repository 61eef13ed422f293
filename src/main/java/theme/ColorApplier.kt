package theme

import android.widget.TextView
import texteditor.TextEditorView

/**
 * Applies the host's colours to the text editor's views.
 */
object ColorApplier {

    fun applyTextColor(view: TextEditorView, color: Int) {
        view.inputTextField?.setTextColor(color)
    }

    fun applyHintColor(view: TextEditorView, color: Int) {
        view.inputTextField?.setHintTextColor(color)
    }

    fun applyTextViewColor(view: TextView, color: Int) = view.setTextColor(color)
}
