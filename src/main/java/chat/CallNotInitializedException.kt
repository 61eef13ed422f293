package chat

/**
 * Thrown when an action requires the call module to be initialized.
 */
object CallNotInitializedException :
    ModuleException("The call module has not been initialized.")
