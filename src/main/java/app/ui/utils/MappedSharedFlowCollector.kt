/*
 * Forwards each received value downstream after passing it through the parent's mapper.
 */
package app.ui.utils

import kotlinx.coroutines.flow.FlowCollector

class MappedSharedFlowCollector<T , M>(
    private val collector: FlowCollector<M>,
    private val parent: MappedSharedFlow<T, M>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // An exception from mapper or from downstream propagates out of the upstream collect call.
        collector.emit(parent.mapper(value))
    }
}
