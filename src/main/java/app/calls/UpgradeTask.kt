/*
 * Splits a room response into one callback: data present sends its roomAlias to onSuccess, else
 * onError gets the error message or a fallback.
 */
package app.calls

import app.networking.models.Response
import app.networking.models.RoomResponse

internal class UpgradeTask(
    private val response: Response<RoomResponse>,
    private val onError: (String) -> Unit,
    private val onSuccess: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        when (val room = response.data) {
            null -> onError(response.error?.message ?: "Failed to upgrade")
            else -> onSuccess(room.roomAlias)
        }
    }
}
