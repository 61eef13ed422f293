/*
 * Serializable pair of an effect identifier and its image string.
 */
package app.networking.models

import kotlinx.serialization.Serializable

@Serializable
data class CompanyEffect(val id: String, val image: String)
