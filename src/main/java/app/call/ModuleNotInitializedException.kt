/*
 * Singleton call error, with a fixed message, for an uninitialized call module.
 */
package app.call

object ModuleNotInitializedException : CallException("The call module has not been initialized.")
