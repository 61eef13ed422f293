package app.call.device

import app.networking.model.MuteParticipantEvent
import call2.Call2
import call2.CustomEvent
import call2.CustomEventObserver
import kotlinx.serialization.json.decodeFromJsonElement
import z8.json
import z8.toElement

/**
 * Takes the call socket's [EVENT_NAME] (a [MuteParticipantEvent] naming the admin who muted the
 * user) to [isAudioMutedByAdmin] of the local participant [userId] of [call].
 */
internal class AdminMuteObserver(private val call: Call2, private val userId: String) : CustomEventObserver {

    override val eventNames: List<String> get() = listOf(EVENT_NAME)

    override fun onCustomEvent(event: CustomEvent, onSuccess: (Any) -> Unit, onError: (String, String) -> Unit) {
        val mute = json.decodeFromJsonElement<MuteParticipantEvent>(event.data.toElement() ?: return)
        call.participants.findParticipant(userId)?.isAudioMutedByAdmin?.tryEmit(mute)
        onSuccess(Unit)
    }

    companion object {
        const val EVENT_NAME = "room:admin:mute"
    }
}
