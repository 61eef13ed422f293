/*
 * Serializable style with a single logo string, chosen per theme mode.
 */
package app.networking.models

import kotlinx.serialization.Serializable

@Serializable
data class CompanyThemeStyle(val logo: String)
