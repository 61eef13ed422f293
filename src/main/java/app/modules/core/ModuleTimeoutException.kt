package app.modules.core

/**
 * When timeout occur while trying to start a module
 */
internal class ModuleTimeoutException internal constructor(message: String) : ModuleException(message)
