package chat.client

/**
 * The action to log a message
 *
 * @property logger the logger to log events on
 * @property message the message to log
 *
 * @suppress
 */
internal class LogMessageAction(private val logger: ChannelListener, private val message: String) : () -> Unit {
    /**
     * Forwards the message unchanged to the channel listener.
     */
    override fun invoke() = logger.onChannel(message)
}
