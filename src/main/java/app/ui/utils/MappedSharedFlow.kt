/*
 * Cold flow that maps each upstream value through mapper, handing the per-value work to a
 * collector wrapper that reads the mapper from this instance.
 */
package app.ui.utils

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharedFlow

//SharedFlow
class MappedSharedFlow<T , M>(
    private val upstream: Flow<T>,
    val mapper: (T) -> M,
    val flow: SharedFlow<T>
) : Flow<M> {
    /**
     * Each upstream emission is mapped as it comes.
     */
    override suspend fun collect(collector: FlowCollector<M>) {
        // Suspends as long as upstream keeps emitting; a SharedFlow upstream never completes, so
        // this runs until the collecting coroutine is cancelled.
        upstream.collect(MappedSharedFlowCollector(collector, this))
    }
}
