package app.callclient

import android.net.Uri
import call2.Effects

/**
 * What the switchboard tells about the connected user's company: its name, the visual effects
 * offered in calls and the logos of its day and night themes. Empty until connected.
 */
data class CallClientState(
    val companyName: String? = null,
    val effects: Effects = Effects(),
    val theme: Theme? = null,
) {
    data class Theme(val day: Logo, val night: Logo) {
        data class Logo(val uri: Uri)
    }
}
