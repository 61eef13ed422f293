package callbacks

import app.chat.model.ChatChannel
import app.chat.model.Message
import app.chat.request2.SendMessageRequest
import chat.client2.ResultCallback
import chat.response.GetMessagesDiffPaginatedResponse
import chat.response.GetMessagesListPaginatedResponse

/**
 * Source of chat messages and channels; every result is delivered through a ResultCallback.
 */
internal interface DataSource {

    /**
     * Load by id.
     *
     * @param callback the callback which will be called when the list associated with the id will be loaded
     * @param id the id for which messages needs to be loaded
     */
    fun loadById(id: Int, callback: ResultCallback<GetMessagesListPaginatedResponse>)

    /**
     * Load by key.
     *
     * @param callback the callback which will be called when the diff list associated with the key will be loaded
     * @param key the key for which diff messages needs to be loaded
     */
    fun loadByKey(key: String, callback: ResultCallback<GetMessagesDiffPaginatedResponse>)

    /**
     * Sends the request; the callback receives the resulting Message.
     */
    fun submit(request: SendMessageRequest, callback: ResultCallback<Message>)

    /**
     * Loads a paginated message list selected by name, like loadById.
     */
    fun loadByName(name: String, callback: ResultCallback<GetMessagesListPaginatedResponse>)

    /**
     * Loads the ChatChannel for the given status string.
     */
    fun loadStatus(status: String, callback: ResultCallback<ChatChannel>)
}
