package app.flow2

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.sample

/**
 * The block of a `flow { }` that samples [source] every [samplingPeriod] ms (a missing or
 * non-positive period falls back to 1 ms), hands each sample to [onSample] and emits it; [accept],
 * when given, drops the values it refuses before sampling.
 */
fun <T> SamplingFlowBlock(
    source: Flow<T>,
    samplingPeriod: Long?,
    onSample: (T) -> Unit,
    accept: ((T) -> Boolean)?
): suspend FlowCollector<T>.() -> Unit = {
    source.filter { accept?.invoke(it) ?: true }.sample(samplingPeriod?.takeIf { it > 0 } ?: 1L).collect {
        onSample(it)
        emit(it)
    }
}

/**
 * Collects a flow by handing each value to [onValue].
 */
class CallbackFlowCollector<T>(private val onValue: (T) -> Unit) : FlowCollector<T> {
    override suspend fun emit(value: T) = onValue(value)
}
