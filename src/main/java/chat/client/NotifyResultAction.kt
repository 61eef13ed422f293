package chat.client

import chat2.IncomingChatMessage

/**
 * The action to notify the downloaded last message
 *
 * @property result the message downloaded
 * @param callback the callback for the message loaded
 *
 * @suppress
 */
internal class NotifyResultAction(private val result: IncomingChatMessage,
                                 private val callback: MessageListener?) : () -> Unit {

    /**
     * Returns Unit without notifying when no callback was given.
     */
    override fun invoke() = callback?.onMessage(result) ?: Unit

}
