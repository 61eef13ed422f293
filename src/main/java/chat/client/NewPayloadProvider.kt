/*
 * Returns a fresh IncomingMessageBroadcaster every time it is invoked.
 */
package chat.client

private object NewPayloadProvider : () -> IncomingMessageBroadcaster {

    override fun invoke() = IncomingMessageBroadcaster()
}
