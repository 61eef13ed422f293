/*
 * Throwable with a fixed message for a user disabled by administrators.
 */
package errors

class UserDisabledException : Throwable("The user requested by the credentials has been disabled by system administrators.")
