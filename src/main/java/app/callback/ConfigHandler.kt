/*
 * Single-method callback; onConfig receives a LoggedUser, which may be null.
 */
package app.callback

import app.chat.model.LoggedUser

internal interface ConfigHandler {
    fun onConfig(user: LoggedUser?)
}
