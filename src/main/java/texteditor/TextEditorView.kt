package texteditor

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import resources.R

/**
 * The whiteboard's text editor: a text field with cancel and accept buttons, and the message that
 * asks to discard the changes, shown when the sheet is collapsed with changed text.
 */
class TextEditorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    var cancelInputButton: ImageButton? = ImageButton(context).apply {
        setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
        contentDescription = context.getString(R.string.text_editor_cancel)
    }
        private set

    var acceptInputButton: ImageButton? = ImageButton(context).apply {
        setImageResource(android.R.drawable.ic_menu_send)
        contentDescription = context.getString(R.string.text_editor_accept)
        isEnabled = false
    }
        private set

    var inputTextField: EditText? = EditText(context).apply { hint = context.getString(R.string.text_editor_hint) }
        private set

    var dataLossMessage: TextView? = TextView(context).apply {
        text = context.getString(R.string.text_editor_discard_changes)
        visibility = View.GONE
    }
        private set

    /** The typed text. */
    val text: String
        get() = inputTextField?.text?.toString() ?: ""

    /** Height the collapsed sheet keeps to show the discard message. */
    val discardChangesModeHeight: Int
        get() = dataLossMessage!!.let { it.measure(0, 0); it.measuredHeight + paddingTop + paddingBottom }

    init {
        orientation = VERTICAL
        addView(dataLossMessage)
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(cancelInputButton)
            addView(inputTextField, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(acceptInputButton)
        })
    }

    /** Accepting is possible only when the text changed. */
    fun setTextAsChanged(changed: Boolean) {
        acceptInputButton?.isEnabled = changed
    }

    /** With changes, the discard message is laid out so that collapsing shows it. */
    fun setDiscardChangesMode(enabled: Boolean) {
        dataLossMessage?.visibility = if (enabled) View.VISIBLE else View.GONE
    }

    fun showDiscardChanges() {
        dataLossMessage?.apply {
            visibility = View.VISIBLE
            alpha = 1f
        }
    }

    /** Fades the discard message out as the sheet expands. */
    fun setSlideOffset(offset: Float) {
        dataLossMessage?.alpha = 1f - offset.coerceIn(0f, 1f)
    }
}
