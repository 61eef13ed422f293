/*
 * Exposes a read-only list of Message objects to callers.
 */
package app.messaging

internal interface MessageHolder {
    val messages:List<Message>
}
