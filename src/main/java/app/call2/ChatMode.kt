package app.call2

/** What the launcher activity is opened for. */
enum class ChatMode { CHAT }
