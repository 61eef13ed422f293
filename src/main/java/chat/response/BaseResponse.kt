/*
 * Generic serializable envelope holding a status and typed data, with an error that defaults to
 * null when absent.
 */
package chat.response

import kotlinx.serialization.Serializable

@Serializable
internal data class BaseResponse<out T> (
    val status: Int,
    val data: T,
    val error: ErrorResponse? = null
)
