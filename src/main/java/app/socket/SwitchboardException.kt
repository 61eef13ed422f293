/*
 * Base throwable for switchboard failures, open so specific errors can extend it.
 */
package app.socket

open class SwitchboardException(message: String): Throwable(message)
