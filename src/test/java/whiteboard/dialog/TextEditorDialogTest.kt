/*
 * Exercises the editor on a bare AppCompatActivity: it opens with initial text, the input field
 * gets new text, and the accept button is clicked.
 */
package whiteboard.dialog

import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import texteditor.TextEditorView

/**
 * The whiteboard's text editor opens on the text being edited; accepting the typed text returns it
 * to the caller and closes the editor.
 */
@RunWith(RobolectricTestRunner::class)
class TextEditorDialogTest {

    @Test
    fun acceptReturnsTheTypedText() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val returned = mutableListOf<String>()

        val editor = TextEditorDialog().openEditor(activity, "old text") { returned += it }
        // Runs pending main-looper work, such as showing the editor, before its view is read.
        shadowOf(Looper.getMainLooper()).idle()
        val view = editor.editorFragment!!.view as TextEditorView
        assertEquals("old text", view.text)

        view.inputTextField!!.setText("new text")
        view.acceptInputButton!!.performClick()
        // Lets the accept handling and the closing run before the assertions.
        shadowOf(Looper.getMainLooper()).idle()

        // Exactly one callback, carrying the replaced text rather than the original.
        assertEquals(listOf("new text"), returned)
        assertFalse(editor.isShowing())
    }
}
