/*
 * Throwable with a fixed message signalling a server timeout.
 */
package errors

class ServerTimeoutException : Throwable("Server timeout exception.")
