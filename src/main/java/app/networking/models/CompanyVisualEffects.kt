/*
 * Serializable effect list and preselected effect, each null when absent.
 */
package app.networking.models

import kotlinx.serialization.Serializable

@Serializable
data class CompanyVisualEffects(val preselectedEffect: String? = null, val effects: Array<CompanyEffect>? = null)
