/*
 * Serializable company profile that bundles a name with theme and visual-effect settings, each
 * nested type using its own serializer.
 */
package app.networking.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name below, not the Kotlin package, names this type to kotlinx.serialization.
 */
@Serializable
@SerialName("com.privator.communication_center.networking.models.CallClientCompanyDetails")
data class CallClientCompanyDetails(
    val name: String,
    val theme: CompanyTheme,
    val visualEffects: CompanyVisualEffects,
) {
    companion object
}
