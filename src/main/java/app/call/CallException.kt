/*
 * Open base for call errors; reason becomes the exception message.
 */
package app.call

open class CallException(reason: String) : Exception(reason)
