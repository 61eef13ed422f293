package chat

import app.modules.core.Module

/**
 * Module whose UI and chat observers can be cleared.
 */
interface ChatReset : Module {
    fun clearUI()
    fun clearChat()
    /**
     * Simple helper to quickly reset all the module.
     */
    object Helper {
        @JvmStatic
        fun clearAll(m: ChatReset) {
            // Chat observers are always cleared before UI observers.
            m.clearChat()
            m.clearUI()
        }
    }
}
