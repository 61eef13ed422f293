package app.modules.core

/**
 * When trying to access a module in a wrong state
 */
internal open class ModuleAccessException internal constructor(message : String) : ModuleException(message)
