package chat.client

/**
 * The action to log a failed parsing of a notification
 *
 * @property logger the logger to log events on
 *
 * @suppress
 */
private class LogUnparsableAction(private val logger: ChannelListener) : () -> Unit {
    /**
     * Logs through the channel listener only, with no state change or retry.
     */
    override fun invoke() = logger.onChannel("Cannot parse notification while disconnected or uninitialized")
}
