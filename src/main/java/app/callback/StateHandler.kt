/*
 * Single-method callback through which implementers receive a ChatChannel in onState.
 */
package app.callback

import app.chat.model.ChatChannel

internal interface StateHandler {
    fun onState(state: ChatChannel)
}
