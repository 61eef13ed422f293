package app.flow

import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.sample

/** Passes a value to [process] only if at least 500 ms have passed since the last accepted value. */
public suspend fun <T> ReceiveChannel<T>.throttle(process: (T) -> Unit): Unit {
  var lastTime = 0L
  receiveAsFlow().collect { value ->
    val now = System.currentTimeMillis()
    // lastTime starts at 0, so the first value passes; later values within 500 ms are dropped, not
    // delayed.
    if (now - lastTime >= 500) {
      lastTime = now
      process(value)
    }
  }
}

/**
 * Samples the source every [durationWindow] ms, handing each sample to [callback], and calls
 * [timeoutProcess] once no new sample has arrived for [timeoutWindow] ms.
 * Missing or non-positive windows fall back to 1 ms.
 */
public suspend fun <T> ReceiveChannel<T>
.sampleWithTimeout(
  callback: (T) -> Unit,
  timeoutProcess: (T) -> Unit,
  durationWindow: Long?,
  timeoutWindow: Long?
): Unit {
  val source = receiveAsFlow()
  val timeout = flow {
    val duration = durationWindow?.takeIf { it > 0 } ?: 1
    source.sample(duration).collect {
      callback(it)
      emit(it)
    }
  }
  // Each sample restarts the timer, so timeoutProcess gets the last sample only after
  // timeoutWindow ms with no newer one.
  timeout.debounce(timeoutWindow?.takeIf { it > 0 } ?: 1).collect { latest ->
    timeoutProcess(latest)
  }
}
