/*
 * Parent of the busy and already-in-call singletons, and itself a CallBaseException.
 */
package call2

open class CallException(message: String) : CallBaseException(message)
