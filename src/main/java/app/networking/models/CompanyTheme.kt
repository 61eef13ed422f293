/*
 * Serializable theme holding separate styles for day and night modes.
 */
package app.networking.models

import kotlinx.serialization.Serializable

@Serializable
data class CompanyTheme(val day: CompanyThemeStyle, val night: CompanyThemeStyle)
