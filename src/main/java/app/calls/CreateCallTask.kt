package app.calls

import app.networking.models.CallHost
import app.networking.models.CallOptionResponse
import app.networking.models.DialCallResponse
import app.networking.models.Response
import call.participant.BaseCallParticipants

private class CreateCallTask(
    private val response: Response<DialCallResponse>,
    private val onError: (String?, String?) -> Unit,
    private val onSuccess: (String, CallHost, CallOptionResponse?, BaseCallParticipants) -> Unit,
) : () -> Unit {
    /**
     * Passes the created call's details to [onSuccess], or the response's
     * error code and message to [onError] when the response has no data.
     */
    override fun invoke() {
        val data = response.data
        if (data != null) {
            // Non-null data must carry roomAlias, callHost and participants; if one is missing,
            // this throws instead of reaching onError.
            onSuccess(data.roomAlias!!, data.callHost!!, data.options, data.participants!!)
        } else {
            // The code may be null; only the message falls back to a fixed text.
            onError(response.error?.code, response.error?.message ?: "Failed to create call")
        }
    }
}
