/*
 * Root of the call error types; it extends Throwable directly, not Exception.
 */
package call2

open class CallBaseException(message: String) : Throwable(message)
