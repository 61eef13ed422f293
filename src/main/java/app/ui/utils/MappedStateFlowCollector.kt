/*
 * Applies the parent MappedStateFlow's mapper to each upstream value and emits the non-null result
 * downstream.
 */
package app.ui.utils

import kotlinx.coroutines.flow.FlowCollector

class MappedStateFlowCollector<T : Any?, M : Any>(
    private val collector: FlowCollector<M>,
    private val parent: MappedStateFlow<T, M>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        collector.emit(parent.mapper(value))
    }
}
