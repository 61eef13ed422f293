/*
 * Sends onError a fixed client_error code and disconnect message.
 */
package app.calls

internal class ChannelDisconnectedNotifier(
    private val onError: (String, String) -> Unit
) : () -> Unit {
    override fun invoke() = onError("client_error", "Channel is disconnected")
}
