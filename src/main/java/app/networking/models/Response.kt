/*
 * Generic serializable envelope that starts with status -1 and null data and error.
 */
package app.networking.models

import kotlinx.serialization.Serializable

@Serializable
class Response<T>(
    var status: Int = -1,
    var data: T? = null,
    var error: ResponseError? = null
)
