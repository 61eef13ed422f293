package resources

/**
 * Drawables of the library's screens.
 */
object ResourceDrawables {
    /** Foreground of the view that holds the D-pad focus. */
    const val focus_highlight = R.drawable.focus_highlight
}
