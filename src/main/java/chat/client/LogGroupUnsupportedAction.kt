package chat.client

/**
 * The action to log an unsupported group chat notification
 *
 * @property logger the logger to log events on
 *
 * @suppress
 */
internal class LogGroupUnsupportedAction(private val logger: ChannelListener) : () -> Unit {
    /**
     * Logs the rejection only; the notification is otherwise dropped.
     */
    override fun invoke() = logger.onChannel("Group chat notification unsupported")
}
