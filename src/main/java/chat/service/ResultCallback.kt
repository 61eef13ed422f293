/*
 * Receives an asynchronous outcome: a typed result on success, or a Throwable on failure.
 */
package chat.service

internal interface ResultCallback<T> {

    fun onSuccess(result: T)

    fun onError(error: Throwable)
}
