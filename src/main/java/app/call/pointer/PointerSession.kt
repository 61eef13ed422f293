/*
 * Turns a call's pointer events into per-user start and stop callbacks. The observer puts each
 * event in a channel kept per user id, created on that user's first event, and each channel feeds
 * an IO coroutine that runs it through SamplingFlowBlock and then a debounce on idleTimeout.
 * Listener calls go through the main scope, where lastPointerEvent, shared by both callbacks,
 * marks whether a pointer is currently shown.
 */
package app.call.pointer

import app.flow2.CallbackFlowCollector
import app.flow2.PointerEventObserver
import app.flow2.SamplingFlowBlock
import app.pointer.PointerEvent
import call2.Call2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

class PointerSession(
    val call: Call2,
    val pointerEventListener: PointerEventListener,
    var samplingPeriod: Long?,
    var idleTimeout: Long?
) {
    val mainScope: CoroutineScope = MainScope()

    val channelScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val pointerChannels: HashMap<String, Channel<PointerEvent>> = hashMapOf()

    var eventHandler: PointerEventObserver = object : PointerEventObserver(call) {
        override fun onEvent(event: PointerEvent) {
            val userAlias = event.requester.userId
            var channel = pointerChannels[userAlias]
            if (channel == null) {
                // Unlimited capacity lets trySend below succeed whenever the channel is open.
                val mutableChannel = Channel<PointerEvent>(Channel.UNLIMITED)
                // last pointer event of the current pointer, null while no pointer is shown
                var lastPointerEvent: PointerEvent? = null
                channelScope.launch {
                    flow(
                        SamplingFlowBlock(mutableChannel.receiveAsFlow(), samplingPeriod, { pointerEvent: PointerEvent ->
                            mainScope.launch {
                                // Only the first event after a stop, or the very first one,
                                // reports a start; later ones just update the state.
                                if (lastPointerEvent == null) pointerEventListener.onPointerStarted(call, pointerEvent)
                                lastPointerEvent = pointerEvent
                            }
                        }, null)
                    ).debounce(idleTimeout?.takeIf { it > 0 } ?: 1L).collect(
                        CallbackFlowCollector { pointerEvent: PointerEvent ->
                            mainScope.launch {
                                pointerEventListener.onPointerStopped(call, pointerEvent)
                                // Clearing the state makes the next event for this user report a
                                // start again.
                                lastPointerEvent = null
                            }
                        }
                    )
                }
                channel = mutableChannel
            }

            // Writing back an existing channel changes nothing; a new channel is registered only
            // here.
            pointerChannels[userAlias] = channel

            channel.trySend(event)
        }
    }
}
