package app.chat2

import chat3.ChatInfoImpl

/** The chat of [author] with [participants]. */
fun ChatParameters(author: String, participants: List<String>) = ChatParameters(ChatInfoImpl(author, participants))
