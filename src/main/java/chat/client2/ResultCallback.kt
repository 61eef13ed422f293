package chat.client2

/**
 * Result of a chat client request: the value on success, or the [ChatError] that ended it.
 */
internal interface ResultCallback<T> {

    fun onSuccess(result: T)

    fun onError(error: ChatError?)
}
