package app.modules.core

/**
 * Sealed, so implementations are limited to this package and compilation module.
 */
sealed interface ModuleKind {
    object ChatKind : ModuleKind
    object CallKind : ModuleKind
    object WhiteboardKind : ModuleKind
}
