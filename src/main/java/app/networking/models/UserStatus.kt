/*
 * Serializable holder for one user alias string, with no other fields.
 */
package app.networking.models

import kotlinx.serialization.Serializable

@Serializable
data class UserStatus(val userAlias: String)
