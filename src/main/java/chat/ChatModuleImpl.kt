package chat

/** The chat module, under the name the chat screen gives it. */
internal typealias ChatModuleImpl = ChatModule
