package resources

/**
 * Theme attributes read by the call screen's views.
 */
object ResourceAttrs {
    /** Default style of the status text over a featured stream. */
    const val callUserStatusStyle = R.attr.callUserStatusStyle
}
