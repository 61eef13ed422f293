/*
 * States a module reports; BaseModule starts each module at DISCONNECTED.
 */
package app.modules.core

/**
 * Module status
 */
enum class ModuleStatus {

    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    READY,
    FAILED;
}
