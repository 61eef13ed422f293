/*
 * Declares four asynchronous lookups, and each pairs one request object with a ResultCallback
 * typed to its expected result. Nothing is returned directly, so callers must wait for onSuccess
 * or onError.
 */
package chat.service

import app.chat.model.ChatChannel
import app.chat.model.Message
import app.chat.request2.GetMessagesRequest
import app.chat.request2.SendMessageRequest
import app.chat.request2.UpdateLastReadMessageRequest
import chat.response.GetMessagesDiffPaginatedResponse
import chat.response.GetMessagesListPaginatedResponse
import app.chat.request2.GetMessagesDiffRequest

internal interface ChatServiceQueries {
    fun requestLogin(request: UpdateLastReadMessageRequest, callback: ResultCallback<ChatChannel>)

    fun requestChannelInfo(request: SendMessageRequest, callback: ResultCallback<Message>)

    fun requestChannelMembers(request: GetMessagesRequest, callback: ResultCallback<GetMessagesListPaginatedResponse>)

    /**
     * On success this returns a GetMessagesDiffPaginatedResponse, not the list form that
     * requestChannelMembers returns.
     */
    fun requestUserPresence(request: GetMessagesDiffRequest, callback: ResultCallback<GetMessagesDiffPaginatedResponse>)
}
