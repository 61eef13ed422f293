/*
 * Returns a fresh TokenListenerBroadcaster every time it is invoked.
 */
package chat.client

private object NewEntityProvider : () -> TokenListenerBroadcaster {

    override fun invoke() = TokenListenerBroadcaster()

}
