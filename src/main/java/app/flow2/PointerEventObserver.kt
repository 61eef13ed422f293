package app.flow2

import app.pointer.LivePointerEvent
import app.pointer.PointerEvent
import app.pointer.PointerPosition
import call2.Call2
import call2.CustomEvent
import call2.CustomEventObserver
import z8.json
import z8.toElement

/**
 * Receives the live pointer events that the other participants of [call] send on the call's socket
 * (custom event [EVENT_NAME], a [LivePointerEvent] whose relative position is a fraction of the
 * video), as [PointerEvent]s of the participant who sent them. Registered on the call when built;
 * [source] unregisters it.
 */
abstract class PointerEventObserver(call: Call2) : CustomEventObserver {

    override val eventNames: List<String> get() = listOf(EVENT_NAME)

    val source = PointerEventSource(call).also { it.addObserver(this) }

    abstract fun onEvent(event: PointerEvent)

    override fun onCustomEvent(event: CustomEvent, onSuccess: (Any) -> Unit, onError: (String, String) -> Unit) {
        val pointer = json.decodeFromJsonElement(LivePointerEvent.serializer(), event.data.toElement() ?: return)
        val requester = source.call.participants.findParticipant(pointer.userAlias) ?: return
        onEvent(PointerEvent(source.call, requester, pointer.streamId, PointerPosition(pointer.relativeX * 100, pointer.relativeY * 100)))
        onSuccess(Unit)
    }

    companion object {
        const val EVENT_NAME = "live_pointer"
    }
}

/**
 * The live pointer events of [call]: adds and removes their observers on the call.
 */
class PointerEventSource(val call: Call2) {

    fun addObserver(observer: PointerEventObserver) {
        call.addCustomEventObserver(observer)
    }

    fun removeObserver(observer: PointerEventObserver) {
        call.removeCustomEventObserver(observer)
    }
}
