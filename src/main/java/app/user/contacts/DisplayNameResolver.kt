/*
 * Picks one display string from user details: full "first last" when both parts exist, else the
 * display name, then the nickname, then whichever single name part exists, then the custom
 * attribute's text, and finally the alias.
 */
package app.user.contacts

import app.bridge.NotificationComponent

class DisplayNameResolver : DisplayNameStrategy {
    override fun resolveDisplayName(userDetails: UserDetails, context: NotificationComponent): String {
        val first = userDetails.firstName.orEmpty()
        val last = userDetails.lastName.orEmpty()
        var display = userDetails.displayName.orEmpty()
        val nick = userDetails.nickName.orEmpty()
        return if (first.isNotEmpty() && last.isNotEmpty()) {
            "$first $last"
        } else {
            if (display.isNotEmpty()) display
            else {
                if (nick.isNotEmpty()) nick
                else {
                    // Reached only with display name and nickname empty, so this holds when
                    // exactly one name part exists; first "Ann", last "" gives "Ann".
                    if (nick.isNotEmpty() || first.isNotEmpty() || last.isNotEmpty()) "$first$last"
                    else if (userDetails.customAttribute != null) {
                        userDetails.customAttribute.toString()
                    }
                    else userDetails.userAlias
                }
            }
        }
    }
}
