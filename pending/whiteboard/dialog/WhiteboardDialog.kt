/*
 * Builds a reusable controller for a bottom-sheet whiteboard dialog and the fragment it shows. The
 * fragment inflates WhiteboardLayoutBinding in onCreateView, keeps references to its toolbar,
 * progress bar, upload progress layout, loading-error view and content ViewStub, and points the
 * loading error's reload callback at the subclass's onReload. onViewCreated then relies on the
 * toolbar stored there, so onCreateView must run first. The controller creates its fragment lazily
 * through createDialog, keeps it in dialog for later calls, and shows it under fragmentTag unless
 * its h0 or a0 check reports true.
 */
package whiteboard.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ProgressBar
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.iterator
import androidx.fragment.app.FragmentActivity
import bottomsheet.BaseBottomSheetDialogFragment
import com.calmevo.collaboration_suite_phone_ui.whiteboard.layout.CalmevoWhiteboardLoadingError
import com.calmevo.collaboration_suite_phone_ui.whiteboard.layout.CalmevoWhiteboardUploadProgressLayout
import resources.IdRes
import resources.MenuRes
import resources.StringRes
import sheet.SheetController
import ui.getCollaborationThemeAttr
import viewbinding.WhiteboardLayoutBinding

internal abstract class WhiteboardDialog<out T : WhiteboardDialog.WhiteboardDialogFragment> : SheetController<T> {

    abstract class WhiteboardDialogFragment : BaseBottomSheetDialogFragment() {

        private var binding: WhiteboardLayoutBinding? = null

        private var toolbar: Toolbar? = null

        /**
         * These views are readable by subclasses but assigned only in onCreateView, so they stay
         * null until the view exists.
         */
        var progressBar: ProgressBar? = null
            private set

        var loadingError: CalmevoWhiteboardLoadingError? = null
            private set

        var coordinatorLayout: CoordinatorLayout? = null
            private set

        var uploadProgressLayout: CalmevoWhiteboardUploadProgressLayout? = null
            private set

        /**
         * Unlike the views above, these three are publicly settable and are filled in
         * onViewCreated from the toolbar's menu.
         */
        var menuItem: MenuItem? = null

        var actionView: View? = null

        var toolbarChild: View? = null

        var contentStub: ViewStub? = null
            private set

        /**
         * Invoked by the loading-error view through the reload reference assigned in onCreateView.
         */
        abstract fun onReload()

        override fun p0(savedInstanceState: Bundle?) {
            super.p0(savedInstanceState)
            // The theme is resolved from a collaboration theme attribute, and STYLE_NO_TITLE
            // removes the dialog title.
            setStyle(STYLE_NO_TITLE, requireContext().getCollaborationThemeAttr(StringRes.collaborationThemeAttr))
        }

        override fun M0() {
            // Stretch the bottom sheet container to the full height
            O1()?.findViewById<ViewGroup>(IdRes.bottomSheet)?.apply {
                // Reassigning the mutated params, rather than only changing the height field,
                // makes the container request a new layout with MATCH_PARENT height.
                layoutParams = layoutParams?.apply {
                    height = ViewGroup.LayoutParams.MATCH_PARENT
                }
            }
            super.M0()
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            // The toolbar was stored in onCreateView, so the !! throws if this runs without that
            // binding.
            toolbar!!.apply {
                x(MenuRes.whiteboardMenu)
                menuItem = menu.findItem(IdRes.whiteboardAction)
                // The action view is searched on the fragment's root view using the same id as the
                // menu item.
                actionView = view.findViewById(IdRes.whiteboardAction)
                // Keeps the toolbar's first child; next() throws NoSuchElementException if the
                // toolbar has no children at this point.
                toolbarChild = this.iterator().next()
                setNavigationOnClickListener { this@WhiteboardDialogFragment.L1() }
            }
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            binding = WhiteboardLayoutBinding.inflate(inflater, container, false)
            coordinatorLayout = binding?.root
            toolbar = binding?.toolbar
            progressBar = binding?.progressIndicator
            uploadProgressLayout = binding?.uploadProgressLayout
            loadingError = binding?.loadingError
            contentStub = binding?.stub
            if (loadingError != null) {
                // The bound reference dispatches to whichever subclass overrides onReload.
                loadingError?.reload = ::onReload
            }
            return coordinatorLayout
        }

        /**
         * The bottom-sheet state callbacks do nothing here; subclasses may override them.
         */
        override fun onCollapsed() {}

        override fun onShown() {}

        override fun onExpanded() {}

        override fun onSlide(offset: Float) {}

        override fun onStateChanged(newState: Int) {}
    }

    private val dialogTag = "CalmevoWhiteBoardDialog"

    /**
     * UnsafeVariance lets the out-projected T appear in a settable property; the held instance is
     * reused by later showDialog calls.
     */
    abstract var dialog: @UnsafeVariance T?

    abstract val fragmentTag: String

    /**
     * session_id defaults to null, and showDialog calls this without arguments.
     */
    abstract fun createDialog(session_id: String? = null): T

    override fun addOnDismissListener(listener: DialogInterface.OnDismissListener) {
        super.addOnDismissListener(listener)
    }

    fun showDialog(activity: FragmentActivity) {
        // A null dialog passes both checks, because null == true is false; only an existing
        // fragment whose h0 or a0 returns true stops the call.
        if (dialog?.h0() == true || dialog?.a0() == true) return
        if (dialog == null) {
            dialog = createDialog()
        }

        dialog!!.Y1(activity.supportFragmentManager, fragmentTag)
        activity.supportFragmentManager.a0()
    }
}
