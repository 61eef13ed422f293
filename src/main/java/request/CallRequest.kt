package request

import app.chat2.ChatParameters
import configuration.CustomChatConfiguration

/** A chat screen's request: the chat (author and participants) and the chat configuration it runs with. */
class CallRequest(val chat: ChatParameters) {
    var configuration: CustomChatConfiguration = CustomChatConfiguration()
}
