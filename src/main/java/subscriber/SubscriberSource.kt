/*
 * Creates subscribers and manages its connection; createSubscriber may throw JSONException.
 */
package subscriber

import org.json.JSONException

interface SubscriberSource {

    @Throws(JSONException::class)
    fun createSubscriber(): Subscriber

    fun dispose()

    fun connect()
}
