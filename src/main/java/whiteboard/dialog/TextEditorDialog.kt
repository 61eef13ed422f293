/*
 * Shows a bottom-sheet text editor that edits one string and reports it through a
 * TextSubmitListener. openEditor stores the listener and puts the old text into the fragment's
 * arguments under the text_placeholder key; the fragment reads it back in p0 and fills the field
 * in onShown. hasChanges compares the current text with that initial text and drives the accept
 * button, the collapse handling, the TextEditorView discard-changes state and the value passed to
 * R0. The fragment registers with ListenerRegistry in K0 and unregisters in F0, and its L1
 * override and onDismiss clear the field and the listener.
 */
package whiteboard.dialog

import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.view.ContextThemeWrapper
import androidx.fragment.app.FragmentActivity
import bottomsheet.BaseBottomSheetDialogFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import app.listeners.HostEventListener
import listeners.ListenerRegistry
import resources.StringRes
import sheet.SheetController
import texteditor.TextEditorView
import theme.ColorApplier
import ui.findFragmentActivity
import ui.getBottomSheetTextEditorStyleId
import ui.getBottomSheetWhiteboardStyleId
import ui.hideKeyboard
import ui.setVisible

internal class TextEditorDialog : SheetController<TextEditorDialog.TextEditorFragment> {

    /**
     * It watches its own input field as a TextWatcher and receives host color and IME-height
     * events as a HostEventListener.
     */
    class TextEditorFragment : BaseBottomSheetDialogFragment(), TextWatcher, HostEventListener {

        private var editorView: TextEditorView? = null

        /**
         * The initial text from the arguments; null means the editor started empty, which changes
         * how hasChanges judges edits.
         */
        private var placeholderText: String? = null

        private var submitListener: TextSubmitListener? = null

        private var dataLossMessageColor = Color.TRANSPARENT

        /**
         * Compares behavior's u0 with STATE_COLLAPSED, so a null behavior counts as not collapsed.
         */
        private fun isCollapsed(): Boolean = behavior?.u0() == BottomSheetBehavior.STATE_COLLAPSED

        override fun onHeightChanged(imeHeight: Int) {
            // Only IME heights from 0 to 200 inclusive recompute the sheet height, for example 150
            // does and 800 does not.
            editorView?.let { if (imeHeight in 0..200) updateSheetHeight() }
        }

        override fun applyTextColor(color: Int) {
            editorView?.let { ColorApplier.applyTextColor(it, color) }
        }

        override fun applyHintColor(color: Int) {
            editorView?.let { ColorApplier.applyHintColor(it, color) }
        }

        override fun setDataLossMessageColor(color: Int) {
            dataLossMessageColor = color
            editorView?.dataLossMessage?.let { ColorApplier.applyTextViewColor(it, color) }
        }

        // A new non-blank text, or a text that differs from the initial one
        private fun hasChanges() : Boolean {
            val currentText = editorView?.text
            val placeholder = placeholderText
            // With no placeholder, only non-blank text counts, so "  " gives false; with
            // placeholder "abc", the text "abc" gives false and "ab" gives true.
            return (placeholder == null && currentText?.isNotBlank() == true) || (placeholder != null && placeholder != currentText)
        }

        override fun afterTextChanged(s: Editable?) {
            editorView?.setTextAsChanged(hasChanges())
            updateSheetHeight()
        }

        private fun updateSheetHeight() {
            // Returns early unless editorView, t() and behavior are all non-null, which keeps the
            // !! calls below from throwing.
            editorView ?: return
            t() ?: return
            behavior ?: return

            val dataLossHeight = editorView!!.discardChangesModeHeight
            // While there are changes, the view's discard-changes height goes to R0; once the text
            // matches the initial value again, R0 gets 0.
            if (hasChanges()) behavior!!.R0(dataLossHeight)
            else behavior!!.R0(0)
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun p0(savedInstanceState: Bundle?) {
            super.p0(savedInstanceState)
            // Reads the text openEditor stored, under the same key string written there.
            placeholderText = r()?.getString(TEXT_PLACEHOLDER)
            setStyle(STYLE_NO_TITLE, requireContext().getBottomSheetWhiteboardStyleId(StringRes.whiteboardStyle))
        }

        override fun onCollapsed() {
            // Collapsing with no edits goes straight to L1; with edits, the discard prompt is
            // shown instead.
            if (!hasChanges()) L1() else editorView?.showDiscardChanges()
        }

        override fun onShown() {
            // The field is filled before this fragment's watcher is attached, so this initial
            // setText does not reach afterTextChanged.
            setInitialText(placeholderText)

            editorView?.apply {
                acceptInputButton?.setOnClickListener {
                    val input = editorView!!.text
                    // Text is submitted only from a non-collapsed sheet with real changes, and L1
                    // runs afterwards in every case.
                    if (!isCollapsed() && hasChanges()) submitListener?.onTextSubmitted(input)
                    this@TextEditorFragment.L1()
                }

                cancelInputButton?.setOnClickListener {
                    when {
                        // Cancel expands a collapsed sheet, goes to L1 when nothing changed, and
                        // collapses the sheet when there are edits.
                        isCollapsed() -> expand()
                        !hasChanges() -> this@TextEditorFragment.L1()
                        else -> collapse()
                    }
                }

                // The watcher is added on each onShown, and the L1 override removes it again.
                inputTextField?.addTextChangedListener(this@TextEditorFragment)
            }
        }

        override fun K0() {
            super.K0()
            findFragmentActivity(requireActivity())?.let { hostActivity ->
                ListenerRegistry.register(hostActivity, this)
            }

            O1()?.setOnKeyListener { _, keyCode, event ->
                val eventConsumed = keyCode == KeyEvent.KEYCODE_BACK
                if (eventConsumed) {
                    when (event.action) {
                        KeyEvent.ACTION_UP -> {
                            if (!isCollapsed()) {
                                val input = editorView!!.text
                                // This compares the initial text directly rather than using
                                // hasChanges, so a null placeholder with an empty field still
                                // counts as different and collapses the sheet.
                                if (placeholderText != input) collapse()
                                else {
                                    L1()
                                }
                            }
                        }
                    }
                }
                eventConsumed
            }
        }

        override fun F0() {
            super.F0()
            findFragmentActivity(requireActivity())?.let { hostActivity ->
                ListenerRegistry.unregister(hostActivity, this)
            }
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            val style = requireContext().getBottomSheetTextEditorStyleId(StringRes.textEditorStyle)
            // The editor view gets the text-editor style resolved from an attribute, separate from
            // the dialog style set in p0.
            val contextWrapper = ContextThemeWrapper(requireContext(), style)
            return TextEditorView(contextWrapper).also { editorView = it }
        }

        override fun onExpanded() {
            // Entering the expanded state syncs the view's discard-changes mode with the current
            // edit state.
            editorView?.setDiscardChangesMode(hasChanges())
        }

        override fun u0() {
            super.u0()
            // Once super.u0 returns, the L1 override below runs its cleanup.
            L1()
        }

        override fun L1() {
            editorView?.inputTextField?.setCursorVisible(false)
            // The field is cleared before the watcher is removed, so afterTextChanged still runs
            // once for the empty text.
            editorView?.inputTextField?.setText(null)
            editorView?.inputTextField?.removeTextChangedListener(this)
            editorView?.hideKeyboard(true)
            // With the listener dropped, a later accept submits nothing until openEditor supplies
            // a new one.
            submitListener = null
            super.L1()
        }

        override fun onDismiss(dialog: DialogInterface) {
            editorView?.hideKeyboard(true)
            // The watcher is still attached here unless L1 ran first, so clearing the text can
            // trigger afterTextChanged.
            editorView?.inputTextField?.setText(null)
            submitListener = null
            super.onDismiss(dialog)
        }

        private fun setInitialText(text: String?) {
            // Null or blank text only makes the view visible; otherwise the cursor goes after the
            // last character, so "hello" puts it at position 5.
            if (text == null || text.isBlank()) editorView?.setVisible()
            else editorView?.inputTextField?.also {
                it.setText(text)
                it.setSelection(text.length)
            }
        }

        override fun onSlide(slideOffset: Float) {
            // The offset is mirrored while collapsed, for example 0.25 becomes 0.75.
            editorView?.setSlideOffset(if (isCollapsed()) 1 - slideOffset else slideOffset)
        }

        fun setTextSubmitListener(listener: TextSubmitListener) {
            submitListener = listener
        }

        override fun onStateChanged(newState: Int) {}

        companion object {
            private const val TEXT_PLACEHOLDER = "text_placeholder"
        }
    }

    /**
     * Reused across openEditor calls, and created lazily by both openEditor and showDialog.
     */
    override var editorFragment: TextEditorFragment? = null

    val tag = "CalmevoWhiteboardTextEditorDialog"

    fun interface TextSubmitListener {
        fun onTextSubmitted(text: String)
    }

    fun openEditor(activity: FragmentActivity, oldText: String?, listener: TextSubmitListener): TextEditorDialog {
        // This is the same guard as in showDialog, and it returns this so the caller can chain.
        if (editorFragment?.h0() == true || editorFragment?.a0() == true) return this
        if (editorFragment == null) {
            editorFragment = TextEditorFragment()
        }
        editorFragment!!.apply {
            setTextSubmitListener(listener)
            // Each open passes a new Bundle to z1, then puts oldText into s1()'s bundle under the
            // key that p0 reads.
            z1(Bundle())
            s1().putString("text_placeholder", oldText)
        }
        showDialog(activity)
        return this
    }

    override fun isShowing(): Boolean = super.isShowing()

    override fun dismissEditor() {
        super.dismissEditor()
    }

    fun showDialog(activity: FragmentActivity) {
        if (editorFragment?.h0() == true || editorFragment?.a0() == true) return
        if (editorFragment == null) {
            editorFragment = TextEditorFragment()
        }
        editorFragment!!.Y1(activity.supportFragmentManager, tag)
        activity.supportFragmentManager.a0()
    }
}
