/*
 * Base of the module exceptions: a Throwable that carries only a message.
 */
package app.modules.core

internal open class ModuleException internal constructor(message : String) : Throwable(message)
