package chat.client2

import observer.ObserverApi

/**
 * The observers of a chat client as one: a call of an [OnChannelAddedObserver] method reaches
 * every added observer.
 */
internal interface ChatObserver : ObserverApi<OnChannelAddedObserver>, OnChannelAddedObserver
