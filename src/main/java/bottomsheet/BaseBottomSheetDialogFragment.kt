package bottomsheet

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * A bottom-sheet dialog fragment that opens expanded and reports its sheet's states to the
 * subclass: [onShown] once the dialog shows, [onCollapsed], [onExpanded], [onSlide], [onStateChanged].
 *
 * The short names are the fragment methods under the names the subclasses use: p0 onCreate,
 * M0 onStart, K0 onResume, F0 onPause, u0 onDestroyView, L1 dismiss (allowing state loss),
 * O1 the dialog, t the view, r the arguments, s1 requireArguments, z1 setArguments, h0 isAdded,
 * a0 isVisible, Y1 show.
 */
abstract class BaseBottomSheetDialogFragment : BottomSheetDialogFragment() {

    /** The behavior of the sheet; null while there is no dialog. */
    val behavior: BottomSheetBehavior<FrameLayout>?
        get() = (dialog as? BottomSheetDialog)?.behavior

    private val sheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            this@BaseBottomSheetDialogFragment.onStateChanged(newState)
            when (newState) {
                BottomSheetBehavior.STATE_COLLAPSED -> onCollapsed()
                BottomSheetBehavior.STATE_EXPANDED -> onExpanded()
            }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) = this@BaseBottomSheetDialogFragment.onSlide(slideOffset)
    }

    abstract fun onCollapsed()
    abstract fun onShown()
    abstract fun onExpanded()
    abstract fun onSlide(offset: Float)
    abstract fun onStateChanged(newState: Int)

    /** Colours of the host's theme; a sheet with text applies them to it. */
    open fun applyTextColor(color: Int) {}
    open fun applyHintColor(color: Int) {}
    open fun setDataLossMessageColor(color: Int) {}

    fun expand() {
        behavior?.state = BottomSheetBehavior.STATE_EXPANDED
    }

    fun collapse() {
        behavior?.state = BottomSheetBehavior.STATE_COLLAPSED
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        (super.onCreateDialog(savedInstanceState) as BottomSheetDialog).apply {
            behavior.addBottomSheetCallback(sheetCallback)
            setOnShowListener {
                expand()
                onShown()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) = p0(savedInstanceState)
    open fun p0(savedInstanceState: Bundle?) = super.onCreate(savedInstanceState)

    override fun onStart() = M0()
    open fun M0() = super.onStart()

    override fun onResume() = K0()
    open fun K0() = super.onResume()

    override fun onPause() = F0()
    open fun F0() = super.onPause()

    override fun onDestroyView() = u0()
    open fun u0() = super.onDestroyView()

    open fun L1() = dismissAllowingStateLoss()

    fun O1(): Dialog? = dialog
    fun t(): View? = view
    fun r(): Bundle? = arguments
    fun s1(): Bundle = requireArguments()
    fun z1(args: Bundle?) { arguments = args }
    fun h0(): Boolean = isAdded
    fun a0(): Boolean = isVisible
    fun Y1(manager: FragmentManager, tag: String?) = show(manager, tag)
}
