package overlay

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

/**
 * A live pointer over a video: a dot with the name of the user pointing, placed by percentages of
 * this view's size, which is laid over the video.
 */
class PointerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val dotSize = (16 * resources.displayMetrics.density).toInt()

    private val dot = View(context).apply {
        background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0xFFE53935.toInt()) }
    }

    private val label = TextView(context).apply { setTextColor(0xFFFFFFFF.toInt()) }

    private var horizontalPercent = 0f
    private var verticalPercent = 0f

    init {
        addView(dot, LayoutParams(dotSize, dotSize))
        addView(label, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> place() }
    }

    val displayName: CharSequence get() = label.text

    fun setDisplayName(name: String) {
        label.text = name
    }

    /**
     * Puts the pointer at [horizontalPercent] and [verticalPercent] of this view's width and height.
     */
    fun move(horizontalPercent: Float, verticalPercent: Float) {
        this.horizontalPercent = horizontalPercent
        this.verticalPercent = verticalPercent
        place()
    }

    fun cancelAnimations() {
        animate().cancel()
        clearAnimation()
    }

    private fun place() {
        val x = width * horizontalPercent / 100 - dotSize / 2f
        val y = height * verticalPercent / 100 - dotSize / 2f
        dot.translationX = x
        dot.translationY = y
        label.translationX = x + dotSize
        label.translationY = y + dotSize
    }
}
