package subscriber

enum class SubscriberState {
    UN_SUBSCRIBED,
    SUBSCRIBING,
    SUBSCRIBED,
    /**
     * Constant names stand as written; renaming one changes its name() and valueOf() results.
     */
    UN_SUBSRIBING,
    DISPOSED,
    FAILED;

    /** Whether the subscription stands: the room accepted it. */
    val isConnected: Boolean get() = this == SUBSCRIBED
}
