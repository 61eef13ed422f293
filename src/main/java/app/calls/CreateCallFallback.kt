package app.calls

import app.networking.models.CallHost
import app.networking.models.CallOptionResponse
import app.networking.models.DialCallResponse
import app.networking.models.Response
import call.participant.BaseCallParticipants

/**
 * Handles a [Response] the same way as [CreateCallTask]: when its data is
 * present it goes to [onSuccess]; otherwise its error goes to [onError].
 */
private class CreateCallFallback(
    private val response: Response<DialCallResponse>,
    private val onError: (String?, String?) -> Unit,
    private val onSuccess: (String, CallHost, CallOptionResponse?, BaseCallParticipants) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val data = response.data
        if (data != null) {
            // Any data that is present needs roomAlias, callHost and participants set, or this
            // throws before onSuccess runs.
            onSuccess(data.roomAlias!!, data.callHost!!, data.options, data.participants!!)
        } else {
            // A null error gives a null code and the fixed fallback message.
            onError(response.error?.code, response.error?.message ?: "Failed to create call")
        }
    }
}
