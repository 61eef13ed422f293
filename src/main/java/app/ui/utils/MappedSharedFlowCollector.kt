package app.ui.utils

import kotlinx.coroutines.flow.FlowCollector

class MappedSharedFlowCollector<T , M>(
    private val collector: FlowCollector<M>,
    private val parent: MappedSharedFlow<T, M>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Uses replayCache[0], not value; an empty replay cache throws.
        collector.emit(parent.mapper(parent.flow.replayCache[0]))
    }
}
