package chat.client

import app.io.thread.IoDispatcher

/**
 * The action to log a message
 *
 * @property logger the logger to log events on
 *
 * @suppress
 */
internal class LogMessageHandler(private val logger: ChannelListener) : (String) -> Unit {
    /**
     * Logging is deferred to the lazy executor, not done inline.
     */
    override fun invoke(message: String) = IoDispatcher.postToLazyExecutor(LogMessageAction(logger, message))
}
