/*
 * Generic connection contract with a client of type T that F observers can watch, a current
 * ConnectionState, lifecycle calls, topic subscriptions and callback-based publishing of custom
 * events.
 */
package app.socket

import call2.CustomEvent

interface SwitchboardConnection<F : SwitchboardObserver, T : ObservableSwitchboard<F>> {
    val client: T
    val state: ConnectionState

    fun connect()
    fun disconnect()
    fun publish(
        event: CustomEvent,
        success: (Any?) -> Unit,
        onFailure: (type: String, message: String) -> Unit
    )

    fun subscribe(
        topics: List<String>
    )
    fun unsubscribe(
        topics: List<String>
    )

    fun addObserver(
        observer: F
    )

    fun removeObserver(
        observer: F)
}
