package sheet

import bottomsheet.BaseBottomSheetDialogFragment

/**
 * Shows one bottom-sheet fragment, [editorFragment], reused for every show.
 */
interface SheetController<out T : BaseBottomSheetDialogFragment> {

    val editorFragment: T?

    fun isShowing(): Boolean = editorFragment?.isAdded == true

    fun dismissEditor() {
        editorFragment?.L1()
    }
}
