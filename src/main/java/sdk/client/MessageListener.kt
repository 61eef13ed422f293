/*
 * Listener that receives each message as a String.
 */
package sdk.client

interface MessageListener {
    fun onMessage(message: String)
}
