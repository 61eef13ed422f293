package app.ui.utils

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow

//state flow
class MappedStateFlow<T, M : Any>(
    private val upstream: Flow<T>,
    val mapper: (T) -> M,
    val flow: StateFlow<T>
) : Flow<M> {
    /**
     * Each upstream emission is mapped as it comes.
     */
    override suspend fun collect(collector: FlowCollector<M>) {
        upstream.collect(MappedStateFlowCollector(collector, this))
    }
}
