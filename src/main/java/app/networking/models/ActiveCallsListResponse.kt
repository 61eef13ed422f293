/*
 * Serializable list of active calls; a missing list decodes as empty.
 */
package app.networking.models

import kotlinx.serialization.Serializable

@Serializable
data class ActiveCallsListResponse(
        val activeCalls: List<DialCallResponse> = emptyList()
)
