/*
 * Callbacks for a module's readiness, errors, disconnection and status changes, each given the
 * module.
 */
package app.modules.core

interface ModuleObserver {
    fun onReady(module: Module)
    fun onError(module: Module, throwable: Throwable)
    fun onDisconnected(module: Module)
    fun onStatusChanged(module: Module, status: ModuleStatus)
}
