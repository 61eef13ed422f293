/*
 * Serializable error that extends Throwable, so it can be thrown; `terms` defaults to null.
 */
package app.networking.models

import kotlinx.serialization.Serializable

@Serializable
open class ResponseError(
    val code: String,
    override val message: String,
    val terms: Terms? = null
) : Throwable(message)
