/*
 * Throwable with a fixed message for an unauthorized chat service.
 */
package errors

class ChatServiceUnauthorizedException : Throwable("Chat Service is unauthorized.")
