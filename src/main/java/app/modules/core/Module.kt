/*
 * A module exposes its current ModuleStatus and is also a ModuleKind.
 */
package app.modules.core

interface Module : ModuleKind {
    val status: ModuleStatus
}
