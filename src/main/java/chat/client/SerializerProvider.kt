/*
 * Creates a new coroutine scope on the IO dispatcher on each call.
 */
package chat.client

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

internal object SerializerProvider : () -> CoroutineScope {

    override fun invoke() = CoroutineScope(Dispatchers.IO)

}
