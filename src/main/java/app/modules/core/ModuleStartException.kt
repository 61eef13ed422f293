/*
 * A final ModuleException subtype that carries only its message text.
 */
package app.modules.core

internal class ModuleStartException internal constructor(message: String) : ModuleException(message)
