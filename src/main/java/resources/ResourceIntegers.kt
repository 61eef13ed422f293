package resources

/**
 * Layouts of the stream list items, returned by the items as their layout resource.
 */
object ResourceIntegers {
    const val stream_item = R.layout.stream_item
    const val featured_stream_span_size = R.layout.featured_stream_item
}
