package app.call2

/**
 * How many featured streams the call screen shows at once ([size]); the rest go to thumbnails.
 */
enum class LayoutSize(val size: Int) {
    /** No featured stream. */
    EMPTY(0),

    /** One featured stream, for a call with one participant or an audio-only call. */
    FIXED_SINGLE(1),

    /** Two featured streams on a phone. */
    PHONE(2),

    /** Four featured streams on a large screen. */
    TABLET(4)
}
