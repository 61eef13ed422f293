/*
 * Gives the chat's layout resource ids Kotlin names in one object; each constant is the R.layout
 * value itself and, being a const, is inlined where it is used, so a changed layout id needs its
 * callers rebuilt.
 */
package resources

/**
 * Layouts of the chat list, the bottom sheets, dialogs and rows.
 */
object ChatLayouts {
    const val beforeLoaderItem = R.layout.before_loader_item
    const val emptyLoaderItem = R.layout.empty_loader_item
    const val messageItem = R.layout.message_item

    const val bottom_sheet_item = R.layout.bottom_sheet_item
    const val action_row = R.layout.action_row
    const val chat_input = R.layout.chat_input
    const val whiteboard_layout = R.layout.whiteboard_layout
    const val scrollable_dialog = R.layout.scrollable_dialog
    const val info_row = R.layout.info_row
    const val loading_progress = R.layout.loading_progress
    const val image_pair = R.layout.image_pair
}
