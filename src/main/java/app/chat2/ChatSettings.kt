package app.chat2

/**
 * Settings of a chat to be launched; implemented by the chat parameters and launchers.
 */
interface ChatSettings
