package layouts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Outline
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import androidx.constraintlayout.widget.ConstraintLayout
import fade.Fadable
import fade.fadeAnimation

/**
 * The constraint layout the call screen's fadable stream items are built on; the fade itself is
 * [fade.Fadable]'s.
 */
internal open class FadableLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * The radius of this layout's rounded corners, which clip its children; 0 for square ones.
     */
    var cornerRadius: Float = 0f
        set(value) {
            field = value
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) = outline.setRoundRect(0, 0, view.width, view.height, value)
            }
            clipToOutline = value > 0f
        }

    /**
     * Draws [layout]'s fade background on [canvas] while its fade runs.
     */
    protected fun drawFade(layout: Fadable<*>, canvas: Canvas) {
        if (layout.fadeAnimation?.isRunning != true) return
        layout.fadeBackground.apply { setBounds(0, 0, width, height) }.draw(canvas)
    }
}
