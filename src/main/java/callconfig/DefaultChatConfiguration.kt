package callconfig

import configuration.CustomChatConfiguration

/** The chat configuration a chat request starts with, before the SDK's chat settings transform it. */
typealias DefaultChatConfiguration = CustomChatConfiguration
