/*
 * Singleton call error, with a fixed message, for missing network connectivity.
 */
package app.call

object NetworkUnavailableException : CallException("Network not available, please check your connection.")
