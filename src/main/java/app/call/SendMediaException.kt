/*
 * Singleton call error, with a fixed message, for failing to send audio or video.
 */
package app.call

object SendMediaException : CallException("Could not send your audio/video!")
