/*
 * Serializable terms where the JSON key user_data_treatment_consent maps to optional TermsDetails,
 * whose title, body, agree and disagree strings are all required.
 */
package app.networking.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class Terms(
    @SerialName("user_data_treatment_consent")
    val userDataTreatmentConsent: TermsDetails? = null
) {

    @Serializable
    data class TermsDetails(
        val title: String,
        val body: String,
        val agree: String,
        val disagree: String
    )
}
