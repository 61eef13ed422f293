package app.chat2

/**
 * A chat to show: ChatParameters and the chat launchers are ChatSettings.
 */
interface ChatSettings
