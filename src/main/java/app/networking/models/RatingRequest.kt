/*
 * Serializable rating submission; the rating, message and session alias are all non-null.
 */
package app.networking.models

import kotlinx.serialization.Serializable

@Serializable
data class RatingRequest(
    val rating: Int,
    val message: String,
    val sessionAlias: String
)
