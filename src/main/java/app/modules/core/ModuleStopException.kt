package app.modules.core

/**
 * When trying to stop a module in a wrong state
 */
internal open class ModuleStopException internal constructor(message : String) : ModuleException(message)
