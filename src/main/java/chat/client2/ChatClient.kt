package chat.client2

import app.chat.model.ChatChannel
import app.chat.model.LoggedUser
import app.chat.request2.ChannelAddRequest
import app.chat.request2.DeleteChannelRequest
import app.messaging.Message
import app.messaging.MessageHolder
import app.token.ChatToken
import chat.client2.ResultCallback as ChatResultCallback

/**
 * A chat client: connects a user with a chat token, keeps the user's channels and tells its
 * observers what happens.
 */
internal interface ChatClient {

    fun addObserver(observer: OnChannelAddedObserver)

    fun connect(chatToken: ChatToken)

    fun login(chatToken: ChatToken, callback: ChatResultCallback<LoggedUser>)

    fun loadChannels(callback: ChatResultCallback<List<ChatChannel>>)

    fun addChannel(addChannelRequest: ChannelAddRequest, callback: ChatResultCallback<Message>)

    fun deleteChannel(deleteChannelRequest: DeleteChannelRequest, callback: ChatResultCallback<String>)

    fun disconnect()

    fun getChannelStorage(): MessageHolder

    fun getObservers(): ChatObserver

    fun getLoggedUser(): LoggedUser?
}
