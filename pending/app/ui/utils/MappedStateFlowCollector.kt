package app.ui.utils

import kotlinx.coroutines.flow.FlowCollector

class MappedStateFlowCollector<T : Any?, M : Any>(
    private val collector: FlowCollector<M>,
    private val parent: MappedStateFlow<T, M>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Reads flow.value at emit time, which may be newer than value.
        collector.emit(parent.mapper(parent.flow.value))
    }
}
