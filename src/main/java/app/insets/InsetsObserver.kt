/*
 * Contract for sending window insets to HostEventListener observers, with optional one-shot
 * registration.
 */
package app.insets

import app.listeners.HostEventListener

interface InsetsObserver {
    fun flush()
    fun addObserver(observer: HostEventListener, removeOnInsetChanged: Boolean): WindowInsetsObserver
    fun removeObserver(observer: HostEventListener): WindowInsetsObserver
}
