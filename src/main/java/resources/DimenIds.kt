package resources

/**
 * Dimensions of the call screen.
 */
object DimenIds {
    const val stream_item_padding = R.dimen.stream_item_padding
}
