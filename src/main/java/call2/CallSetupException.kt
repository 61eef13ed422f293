/*
 * Call error for setup failures; it sits beside CallException under CallBaseException.
 */
package call2

class CallSetupException(message: String) : CallBaseException(message)
