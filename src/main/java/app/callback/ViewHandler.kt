/*
 * Single-method callback through which implementers receive a Message in onView.
 */
package app.callback

import app.chat.model.Message

internal interface ViewHandler {
    fun onView(view: Message)
}
