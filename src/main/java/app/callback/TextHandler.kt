/*
 * Single-method callback through which implementers receive a plain string in onText.
 */
package app.callback

internal interface TextHandler {
    fun onText(text: String)
}
