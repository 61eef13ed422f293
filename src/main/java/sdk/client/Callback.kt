/*
 * Async result callback; onException turns exceptions into onFailure, keeping only the message.
 */
package sdk.client

interface Callback<T> {
    fun onFailure(error: Throwable)

    fun onException(error: Exception) {
        onFailure(Throwable(error.message))
    }

    fun success(data: T)
}
