package n4

import resources.R

/**
 * Layouts of the library's activities.
 */
object ResourceLayouts {
    const val activityUserConsentAgreement = R.layout.activity_user_consent_agreement
}
