/*
 * Singleton call error whose fixed message says all callees are busy.
 */
package call2

object CalleesBusyException : CallException("All callees are busy!")
