/*
 * Single-method callback through which implementers receive a plain string in onMessage.
 */
package app.callback

internal interface MessageHandler {
    fun onMessage(message: String)
}
