/*
 * Singleton call error, with a fixed message, for failed audio capture.
 */
package app.call

object AudioCaptureException : CallException("The capturing audio has failed.")
