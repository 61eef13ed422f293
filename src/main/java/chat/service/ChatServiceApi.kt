/*
 * Combines the listener, request and query contracts into one chat service interface.
 */
package chat.service

internal interface ChatServiceApi : ChatServiceListeners, ChatServiceRequests, ChatServiceQueries
