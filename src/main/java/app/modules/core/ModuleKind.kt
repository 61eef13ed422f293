package app.modules.core

/**
 * Open to modules of every package; the three kinds below name the ones a notification is for.
 */
interface ModuleKind {
    object ChatKind : ModuleKind
    object CallKind : ModuleKind
    object WhiteboardKind : ModuleKind
}
