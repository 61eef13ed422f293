package chat

/**
 * Receives the chat module's chat events; the module's first observer broadcasts every call under
 * the chat event action.
 */
interface ChatObserver
