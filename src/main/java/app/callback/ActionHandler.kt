/*
 * Single-method callback through which implementers receive a ChatChannel in onAction.
 */
package app.callback

import app.chat.model.ChatChannel

internal interface ActionHandler {
    fun onAction(action: ChatChannel)
}
