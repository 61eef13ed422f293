package modules

import app.modules.core.ModuleKind

/** The module kinds, under the names the chat screen gives them. */
object ModuleType {
    val Chat: ModuleKind = ModuleKind.ChatKind
}
