package chat.client

/**
 * The action to log an invalid notification
 *
 * @property logger the logger to log events on
 *
 * @suppress
 */
internal class LogInvalidNotificationAction(private val logger: ChannelListener) : () -> Unit {
    /**
     * Logs the rejection only; nothing is stored or notified.
     */
    override fun invoke() = logger.onChannel("Notification is not valid for the user")
}
