/*
 * Throwable with a fixed message signalling expired credentials.
 */
package errors

class CredentialsExpiredException : Throwable("Credentials has expired out.")
