package widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * The content of a bottom sheet: the child that `CalmevoBottomSheetBehaviour` lays out, drags and
 * settles.
 */
open class SheetContentView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)
