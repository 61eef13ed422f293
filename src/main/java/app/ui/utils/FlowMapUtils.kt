/*
 * Turns a shared or state flow into a hot mapped flow that starts eagerly in the given scope, so
 * each upstream value is mapped once and the result is shared by every subscriber.
 */
package app.ui.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn

/**
 * Replays only the latest mapped value to new subscribers, and replays nothing before the first
 * upstream emission.
 */
fun <T : Any?, M : Any> SharedFlow<T>.mapToSharedFlow(coroutineScope: CoroutineScope, mapper: (T) -> M): SharedFlow<M> =
    MappedSharedFlow(this, mapper, this).shareIn(coroutineScope, SharingStarted.Eagerly, 1)
/**
 * The initial value is mapped from the upstream's current value on the calling thread.
 */
fun <T : Any, M : Any> StateFlow<T>.mapToStateFlow(coroutineScope: CoroutineScope, mapper: (T) -> M): StateFlow<M> =
    MappedStateFlow(this, mapper, this).stateIn(coroutineScope, SharingStarted.Eagerly, mapper(this.value))
