/*
 * Combines the SubscriberListener callbacks with ObserverApi over SubscriberListener in one type.
 */
package subscriber

import observer.ObserverApi

interface ObservableSubscriberListener : SubscriberListener, ObserverApi<SubscriberListener>
