package app.calls

/**
 * Reports a disconnected channel to [onError] with the `"client_error"` code
 * and a fixed message.
 */
private class ChannelDisconnectReporter(
    private val onError: (String?, String?) -> Unit,
) : () -> Unit {
    /**
     * Both values are non-null here, although onError accepts nulls.
     */
    override fun invoke(): Unit = onError("client_error", "Channel is disconnected")
}
