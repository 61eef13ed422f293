package resources

/**
 * Colors of the library's screens.
 */
object ResourceColors {
    /** Foreground of the focused view. */
    const val focused_view_overlay = R.color.focused_view_overlay
}
