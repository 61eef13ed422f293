package chat.client

import chat.client2.ChatError

/**
 * The action to report an error during the creation of a new chat
 *
 * @property callback the callback that will be notified in case of error
 * @property error the error occurred
 * @property alias the alias of the chat
 *
 * @suppress
 */
private class ErrorNotifier(private val callback: EventListener?,
                            private val error: ChatError?,
                            private val alias: String) : () -> Unit {
    /**
     * Uses the error's message when there is one, otherwise a text naming the alias. Returns Unit
     * when there is no callback.
     */
    override fun invoke() = callback?.onError(
        Throwable(error?.message ?: "error during chat user creation for alias: $alias")
    ) ?: Unit
}
