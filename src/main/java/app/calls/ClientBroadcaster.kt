/*
 * Combines ObservableSwitchboard over ClientListener with ClientListener itself, so one object
 * plays both roles.
 */
package app.calls

import app.socket.ObservableSwitchboard

interface ClientBroadcaster : ObservableSwitchboard<ClientListener>, ClientListener
