package app.modules.core

/**
 * When the module's user has been disabled and can no longer use it
 */
internal class UserInactiveException internal constructor(message : String) : ModuleAccessException(message)
