package app.call.device

/**
 * Returns value followed by the receiver, so "b".prependTo("a") gives "ab", or null when the
 * receiver is null.
 */
fun String?.prependTo(value: String): String? = this?.let {
    value + this
}
